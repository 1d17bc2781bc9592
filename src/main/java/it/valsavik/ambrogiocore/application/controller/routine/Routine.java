/*
 * Base for robot routines. A worker thread started by start() takes messages posted from any
 * thread and hands them to the subclass's handleMessage one at a time, in the order they were
 * posted. Results flow back through notifyListener, which calls the listener on whichever thread
 * invokes it. stop() only lowers a flag, so the worker ends after the message it is currently
 * handling.
 */
package it.valsavik.ambrogiocore.application.controller.routine;

import android.app.Activity;

import it.valsavik.ambrogiocore.application.model.robots.Robot;
import it.valsavik.ambrogiocore.library.communication.Client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class Routine {

    protected static final String TAG = "ROUTINE";

    public static final String MESSAGE_MENU_ACTION = "menu";

    protected Activity activity;
    protected Client client;
    protected Robot robot;

    private volatile Thread thread;
    private volatile boolean running;

    /**
     * A concurrent queue is used because postMessage runs on the callers' threads while the worker
     * polls.
     */
    private Queue<Message> messages;

    public interface RoutineListener {
        void handleResult(Routine routine, String action, Object result);
    }

    protected RoutineListener listener;

    public Routine(Activity activity, Client client, Robot robot, RoutineListener listener) {
        messages = new ConcurrentLinkedQueue<>();
        this.activity = activity;
        this.client = client;
        this.robot = robot;
        this.listener = listener;
    }

    public void start() {
        // start() may be called again. The previous worker ends once a new one replaces it; the
        // subclass's stop() is not called here.
        // The flag is raised here, not in the worker, so a stop() before the worker runs holds.
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both conditions are checked on each pass. The identity check ends this worker
                // once a later start() has replaced thread.
                while (running && thread == Thread.currentThread()) {
                    // Only the worker removes messages, so once the size check passes, poll()
                    // returns a message rather than null.
                    if (messages.size() > 0) {
                        handleMessage(messages.poll());
                    }
                }
            }
        });
        thread.start();
    }

    public void stop() {
        running = false;
    }

    protected abstract void handleMessage(Message message);

    protected class Message {
        private final String action;
        private final Object body;
        public Message(String action, Object body) {
            this.action = action;
            this.body = body;
        }
        public String getAction() { return action; }
        public Object getBody() { return body; }
    }

    public void postMessage(String action, Object body) {
        messages.add(new Message(action, body));
    }

    protected void notifyListener(String action, Object result) {
        // With a null listener, results are dropped.
        if (listener != null) listener.handleResult(this, action, result);
    }
}
