/*
 * Drives the programmers on one worker thread while acting as their delegate: each programmer's
 * update calls back into this queue, the callbacks set the shared outcome and failure fields, and
 * runStep reads them once update returns. Per-step results stay in states, errors and errorLabels,
 * indexed by step, until resetStepErrors clears them. Set the delegate before start(), because
 * runSteps calls it without a null check.
 */
package it.valsavik.ambrogiocore.library.robot.programmer;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a firmware update: the optional init programmer, then each programmer in order, on
 * a worker thread. Each step reports to the delegate; a failed step keeps its message and label and
 * the queue goes on with the next one, except when the init fails: then no step runs. A step whose
 * firmware file the packet lacks is not run (component not found). stop() ends the run before the
 * next step.
 */
public class ProgrammerQueue implements Programmer.ProgrammerDelegate {

    public interface ProgrammerQueueDelegate {
        void programmerQueueStepStart(int stepNumber);
        void programmerQueueStepWriting();
        void programmerQueuePartialProgress(float p);
        void programmerQueueStepDone(int stepNumber);
        void programmerQueueStepComponentNotFound(int stepNumber);
        void programmerQueueStepFail(int stepNumber, String errorMessage);
        void programmerQueueCompleted();
        void programmerQueueStopped();
    }

    public static final int STEP_WAITING = 0;
    public static final int STEP_RUNNING = 1;
    public static final int STEP_DONE = 2;
    public static final int STEP_FAILED = 3;
    public static final int STEP_NOT_FOUND = 4;

    private final List<Programmer> programmers;
    private final int[] states;
    private final String[] errors;
    private final String[] errorLabels;
    private Programmer initProgrammer;
    private ProgrammerQueueDelegate delegate;
    /**
     * Written by stop() on the caller's thread and read by the worker between steps; volatile
     * makes the change visible there.
     */
    private volatile boolean stopped;
    /**
     * Set by runStep and by the callbacks during update, and reset at the start of each step so
     * that one step's result does not carry into the next.
     */
    private volatile String failure;
    private volatile int outcome;

    public ProgrammerQueue(List<Programmer> programmers) {
        this.programmers = programmers;
        states = new int[programmers.size()];
        errors = new String[programmers.size()];
        errorLabels = new String[programmers.size()];
    }

    public void setInitProgrammer(Programmer programmer) {
        initProgrammer = programmer;
    }

    public void setDelegate(ProgrammerQueueDelegate delegate) {
        this.delegate = delegate;
    }

    public int count() {
        return programmers.size();
    }

    public Programmer objectAtIndex(int index) {
        return programmers.get(index);
    }

    /** One of the STEP_ values. */
    public int getStepState(int index) {
        return states[index];
    }

    /**
     * Clears stopped so that a queue stopped earlier can run again; each call starts a new thread.
     */
    public void start() {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runSteps();
            }
        }, "ProgrammerQueue").start();
    }

    public void stop() {
        stopped = true;
    }

    private void runSteps() {
        if (initProgrammer != null) {
            delegate.programmerQueueStepStart(0);
            // The init step is reported and recorded under index 0, the same slot of states and
            // errors as the first programmer. If it fails, completion is reported and no
            // programmer runs; stopped is not checked before it.
            if (runStep(initProgrammer, 0) == STEP_FAILED) {
                delegate.programmerQueueCompleted();
                return;
            }
        }
        for (int i = 0; i < programmers.size(); i++) {
            if (stopped) {
                delegate.programmerQueueStopped();
                return;
            }
            delegate.programmerQueueStepStart(i);
            // getStepState readers see RUNNING while update runs; the next line replaces it with
            // the step's result.
            states[i] = STEP_RUNNING;
            states[i] = runStep(programmers.get(i), i);
            // Failure and component-not-found were already reported inside runStep, so only
            // success is reported here.
            if (states[i] == STEP_DONE)
                delegate.programmerQueueStepDone(i);
        }
        delegate.programmerQueueCompleted();
    }

    /** Runs one programmer; a failure is kept for step and told to the delegate. */
    private int runStep(Programmer programmer, int step) {
        // If update returns without calling any callback, outcome stays RUNNING and the step fails
        // with "no result".
        outcome = STEP_RUNNING;
        failure = "no result";
        if (programmer.application == null) {
            outcome = STEP_NOT_FOUND;
        } else {
            try {
                programmer.update(this);
            } catch (RuntimeException e) {
                outcome = STEP_FAILED;
                failure = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
        // Component-not-found records no error, so hasStepErrors and getErrorsLabel skip such
        // steps.
        if (outcome == STEP_NOT_FOUND) {
            delegate.programmerQueueStepComponentNotFound(step);
        } else if (outcome != STEP_DONE) {
            errorLabels[step] = programmer.getLabel();
            errors[step] = errorLabels[step] + ": " + failure;
            states[step] = STEP_FAILED;
            delegate.programmerQueueStepFail(step, errors[step]);
            return STEP_FAILED;
        }
        return outcome;
    }

    private void fail(String message) {
        outcome = STEP_FAILED;
        failure = message;
    }

    public boolean hasStepErrors() {
        for (String error : errors)
            if (error != null)
                return true;
        return false;
    }

    /**
     * runSteps never clears an earlier run's errors, so call this between runs.
     */
    public void resetStepErrors() {
        for (int i = 0; i < states.length; i++) {
            states[i] = STEP_WAITING;
            errors[i] = null;
            errorLabels[i] = null;
        }
    }

    /** The labels of the failed steps, in step order. */
    public List<String> getErrorsLabel() {
        List<String> labels = new ArrayList<>();
        for (String label : errorLabels)
            if (label != null)
                labels.add(label);
        return labels;
    }

    public String getLabelForError(int index) {
        return errorLabels[index];
    }

    @Override
    public void programmerConnectionError() {
        // Each callback overwrites the previous outcome, so the last one called before update
        // returns decides the step.
        fail("connection error");
    }

    @Override
    public void programmerUploadError() {
        fail("upload error");
    }

    @Override
    public void programmerEraseError() {
        fail("erase error");
    }

    @Override
    public void programmerComponentNotFound() {
        outcome = STEP_NOT_FOUND;
    }

    @Override
    public void programmerWriting() {
        delegate.programmerQueueStepWriting();
    }

    @Override
    public void programmerProgress(float progress) {
        delegate.programmerQueuePartialProgress(progress);
    }

    @Override
    public void programmerUploadCompleted() {
        outcome = STEP_DONE;
    }
}
