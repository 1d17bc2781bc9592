package it.valsavik.ambrogiocore.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import it.valsavik.ambrogiocore.library.communication.bluetooth.BluetoothState;
import it.valsavik.ambrogiocore.library.communication.protocol.Command;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.Boot;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.Bridge;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.CommBox;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.Remote;
import it.valsavik.ambrogiocore.library.communication.protocol.protocols.Serialslave;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a robot, a device that cannot be had here: a simulated mower on the far end of the
 * app's Bluetooth RFCOMM socket (Robolectric's shadows give both ends the same socket for an
 * address). It decodes the app's frames (see Command) and answers from what it receives, on one
 * long-lived thread. Tests set the knobs; a request it cannot take gets no answer.
 *
 * Main board (service 0x80, field main): Reset returns it to its boot loader, Run starts the
 * application unless inBoot; Poll/Version give bootId, the running kernel's id (its first byte, at
 * the Jump address) or programId and revision. Write fills RAM (refuseKernel), Jump runs a kernel,
 * Erase clears the flash and leaves it inBoot (refuseErase), Program writes flash (refuseWrite);
 * the next Run takes programId and revision from the first four written bytes (id, -, rev hi, lo).
 * Service 0xff asks the running kernel for the application's version. Other services reach, while
 * a kernel runs on the main board, the boards behind it (board(service), same commands; none on
 * the services in absent) and the bridge; on 0x82 its serial receiver: 78 -> "yy", 66 -> "F" (new
 * firmware), 00 00 03 01 len addr data.. chk (XOR of len..chk is 0) -> 00 00 03 01 01, data kept
 * in receiver (receiverSilent: it takes and answers nothing). Transceive answers what the receiver
 * had sent before; RAW frames, on 0x82 or on the main board's 0x80 while its kernel runs, answer
 * at once.
 * Application (service 0x83, while it runs): pairing (refusePairing, pairVersion), keypresses (keys) and a
 * setup menu (MENU, values), after MenuEntry and until MenuExit. With programId 0xCD the comm box:
 * status, Home (status 1), Out (status 3). Every request's name goes into commands.
 */
public class SimulatedRobot {
    /** id, parent, type, label: one element of each type the setup screens handle. */
    public static final Object[][] MENU = {
        {0, 0, 1, "Setup"}, {1, 0, 2, "Date"}, {2, 0, 3, "Time"}, {3, 0, 4, "Height"},
        {4, 0, 5, "Mode"}, {5, 0, 6, "Days"}, {6, 0, 7, "Access"}, {7, 0, 9, "Phone"},
        {8, 0, 17, "Cycle"}, {9, 0, 19, "Info"}, {10, 0, 20, "Erase errors"},
        {11, 4, 0, "Eco"}, {12, 4, 0, "Max"}, {13, 5, 0, "Mon"}, {14, 5, 0, "Tue"}, {15, 6, 8, "Code"}};

    private static final Map<Byte, Command> COMMANDS = new HashMap<>();

    static {
        for (Class<?> p : new Class<?>[]{Boot.class, Bridge.class, Serialslave.class, CommBox.class, Remote.class}) {
            for (Class<?> c : p.getClasses()) {
                try {
                    Command cmd = (Command) c.getDeclaredConstructor().newInstance();
                    COMMANDS.put(cmd.code, cmd);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public final Board main = new Board((byte) 0x1e, 515);
    public volatile boolean refusePairing, refuseKernel, refuseErase, refuseWrite, receiverSilent;
    /** The remote protocol version it pairs with; 0 for firmware too old to know pairing (no answer). */
    public volatile int pairVersion = 1;
    public volatile byte status;
    public volatile String datetime;
    public final List<Byte> keys = Collections.synchronizedList(new ArrayList<>());
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /** Each menu element's fields, as its Get replies name them. */
    public final Map<Integer, Map<String, Object>> values = new HashMap<>();
    public final ByteArrayOutputStream receiver = new ByteArrayOutputStream();
    /** Services behind the main board that nothing answers on. */
    public final Set<Integer> absent = ConcurrentHashMap.newKeySet();

    private final Map<Integer, Board> boards = new HashMap<>();
    private final List<Byte> pending = new ArrayList<>();
    /** In its setup menu: between MenuEntry and MenuExit (a MenuEntry while in it is refused). */
    public volatile boolean inMenu;

    public SimulatedRobot(String address) throws IOException {
        put(1, "day", 15, "month", 6, "year", 24);
        put(2, "hour", 9, "minute", 30);
        put(3, "value", 40, "min", 20, "max", 60, "step", 5, "desc", ascii("mm"));
        put(4, "single_id", 11);
        put(5, "sel13", 1, "sel14", 0);
        put(7, "number", ByteBuffer.wrap(new byte[]{0x01, 0x23, 0x45, 0x6f, -1, -1, -1, -1}));
        put(8, "start_time", 8 * 3600, "stop_time", 18 * 3600, "time_format", 1);
        put(9, "message", ascii("Ready"));
        put(15, "pin", ByteBuffer.wrap(new byte[]{1, 2, 3, 4}));
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(BluetoothState.UUID_OTHER_DEVICE);
        InputStream in = shadowOf(socket).getOutputStreamSink();
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(() -> run(in, out), "SimulatedRobot");
        thread.setDaemon(true);
        thread.start();
    }

    private void put(int id, Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        values.put(id, map);
    }

    private static ByteBuffer ascii(String s) {
        return ByteBuffer.wrap(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    public synchronized Board board(int service) {
        return boards.computeIfAbsent(service, s -> new Board((byte) 0, 0));
    }

    private void run(InputStream in, OutputStream out) {
        Command.Reader reader = new Command.Reader();
        byte[] buffer = new byte[256];
        try {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                for (int i = 0; i < n; i++) {
                    byte[] frame = reader.feed(buffer[i]);
                    byte[] reply = null;
                    try {
                        if (frame != null) reply = answer(frame[1], frame[2], Command.payload(frame));
                    } catch (RuntimeException e) {
                        e.printStackTrace(); // a request it cannot take: no answer
                    }
                    if (reply != null) {
                        out.write(Command.frame(frame[1], frame[2], reply));
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    private synchronized byte[] answer(byte service, byte code, byte[] payload) {
        int s = service & 0xff;
        boolean bridged = main.state() == Board.KERNEL && s != 0x80 && s != 0xff && s != 0x83;
        if (code == Command.RAW) {
            commands.add("RAW");
            if (main.state() != Board.KERNEL || s != 0x80 && s != 0x82) return null;
            serial(payload);
            return take();
        }
        Command cmd = COMMANDS.get(code);
        Map<String, Object> a = cmd == null ? null : Command.unpack(cmd.args, payload);
        if (a == null) return null;
        String name = cmd.getClass().getName().replaceAll(".*\\.", "");
        commands.add(name);
        Map<String, Object> out = new HashMap<>();
        boolean answered;
        if (name.startsWith("Remote$")) {
            answered = s == 0x83 && main.state() == Board.APP && remote(name.substring(7), a, out);
        } else if (name.startsWith("CommBox$")) {
            answered = main.state() == Board.APP && main.programId == (byte) 0xCD;
            if (answered && name.endsWith("Home")) status = 1;
            if (answered && name.endsWith("Out")) status = 3;
            out.put("status", status);
            out.put("ok", 1);
        } else if (s == 0x80 || s == 0xff) {
            answered = main.boot(name, a, out, s == 0xff);
        } else if (!bridged || absent.contains(s)) {
            answered = false;
        } else if (name.equals("Bridge$Setmode")) {
            answered = true;
            out.put("", (Short) a.get("mode") != 0 ? 1 : 0);
        } else if (name.equals("Serialslave$Reset")) {
            answered = s == 0x82;
            pending.clear();
            out.put("", 1);
        } else if (name.equals("Serialslave$Transceive")) {
            answered = s == 0x82;
            out.put("bytes", ByteBuffer.wrap(take()));
            serial(bytes((ByteBuffer) a.get("bytes")));
        } else {
            answered = board(s).boot(name, a, out, false);
        }
        return answered ? Command.pack(cmd.reply, out) : null;
    }

    private static byte[] bytes(ByteBuffer b) {
        byte[] a = new byte[b.remaining()];
        b.duplicate().get(a);
        return a;
    }

    /** The serial receiver takes in; what it answers waits in pending. */
    private void serial(byte[] in) {
        if (receiverSilent) return;
        if (in.length == 1 && in[0] == 0x78) {
            pending.add((byte) 'y');
            pending.add((byte) 'y');
        } else if (in.length == 1 && in[0] == 0x66) {
            receiver.reset();
            pending.add((byte) 'F');
        } else if (in.length >= 5 && in[0] == 0 && in[1] == 0 && in[2] == 3 && in[3] == 1
                && (in.length == 5 || in.length == (in[4] & 0xff) + 6)) {
            byte check = 0;
            for (int i = 4; i < in.length; i++) check ^= in[i];
            if (check == 0) {
                if (in.length > 5) receiver.write(in, 6, in.length - 7);
                Collections.addAll(pending, (byte) 0, (byte) 0, (byte) 3, (byte) 1, (byte) (check + 1));
            }
        }
    }

    private byte[] take() {
        byte[] out = new byte[pending.size()];
        for (int i = 0; i < out.length; i++) out[i] = pending.get(i);
        pending.clear();
        return out;
    }

    private Object[] item(Object id) {
        for (Object[] row : MENU) if (id != null && ((Number) row[0]).byteValue() == (Byte) id) return row;
        return null;
    }

    private boolean remote(String name, Map<String, Object> a, Map<String, Object> out) {
        switch (name) {
            case "PairRequest":
                out.put("result", refusePairing ? 0 : pairVersion);
                return pairVersion != 0;
            case "Keypress":
                keys.add((Byte) a.get("key"));
                out.put("ok", 1);
                return true;
            case "MenuEntry":
            case "MenuExit":
                out.put("ok", inMenu != name.equals("MenuEntry") ? 1 : 0);
                inMenu = name.equals("MenuEntry");
                return true;
            case "EraseErrors":
                out.put("ok", 1);
                return true;
        }
        Object[] row = item(a.get("option_id"));
        if (!inMenu || row == null) return false;
        int id = (Integer) row[0];
        Map<String, Object> v = values.computeIfAbsent(id, k -> new HashMap<>());
        Object first = null, next = null;
        boolean after = false;
        for (Object[] r : MENU) {
            if (r[1].equals(id) && r != row && first == null) first = r[0];
            if (r == row) after = true;
            else if (after && next == null && r[1].equals(row[1])) next = r[0];
        }
        switch (name) {
            case "OptionDown": out.put("child_id", first == null ? 0 : first); break;
            case "OptionUp": out.put("parent_id", row[1]); break;
            case "OptionNext": out.put("next_id", next == null ? id : next); break;
            case "OptionLabel": out.put("label", ascii((String) row[3])); break;
            case "OptionType": out.put("type", row[2]); break;
            case "OptionMultipleGet": out.put("sel", v.getOrDefault("sel" + a.get("multiple_id"), 0)); break;
            case "OptionMultipleSet":
                Object[] choice = item(a.get("multiple_id"));
                boolean ok = choice != null && choice[1].equals(id);
                if (ok) v.put("sel" + a.get("multiple_id"), a.get("sel"));
                out.put("ok", ok ? 1 : 0);
                break;
            case "OptionPinInsert":
                byte[] pin = bytes((ByteBuffer) v.get("pin")), given = bytes((ByteBuffer) a.get("pin"));
                int digits = (Byte) a.get("digits");
                boolean match = digits == pin.length;
                for (int i = 0; match && i < digits; i++) match = pin[i] == given[i];
                out.put("result", match ? 1 : 0);
                break;
            default:
                if (name.endsWith("Get") || name.equals("GetString")) {
                    out.putAll(v);
                } else {
                    boolean valid = valid(name, id, a, v);
                    if (valid) {
                        a.remove("id");
                        a.remove("option_id");
                        v.putAll(a);
                    }
                    out.put("ok", valid ? 1 : 0);
                    out.put("result", valid ? 1 : 0);
                }
        }
        return true;
    }

    private boolean valid(String name, int id, Map<String, Object> a, Map<String, Object> v) {
        switch (name) {
            case "OptionValueSet":
                short value = (Short) a.get("value");
                return value >= ((Number) v.get("min")).intValue() && value <= ((Number) v.get("max")).intValue();
            case "OptionSingleSet":
                Object[] choice = item(a.get("single_id"));
                return choice != null && choice[1].equals(id);
            case "OptionTimeSet":
                return (Byte) a.get("hour") < 24 && (Byte) a.get("minute") < 60;
            case "OptionDateSet":
                return (Byte) a.get("month") >= 1 && (Byte) a.get("month") <= 12 && (Byte) a.get("day") >= 1 && (Byte) a.get("day") <= 31;
            case "OptionCycletimeSet":
                return (Integer) a.get("start_time") < (Integer) a.get("stop_time") && (Integer) a.get("stop_time") <= 86400;
        }
        return true;
    }

    /** A board: boot loader, RAM for kernels, flash for its application. */
    public class Board {
        static final int BOOT = 0, KERNEL = 1, APP = 2;
        public volatile byte programId, bootId = (byte) 0x80;
        public volatile int revision;
        public volatile boolean inBoot;
        public final TreeMap<Long, Byte> flash = new TreeMap<>();
        private final TreeMap<Long, Byte> ram = new TreeMap<>();
        private int state = APP;
        private byte kernelId;

        Board(byte programId, int revision) {
            this.programId = programId;
            this.revision = revision;
        }

        int state() {
            return state == APP && inBoot ? BOOT : state;
        }

        private boolean boot(String name, Map<String, Object> a, Map<String, Object> out, boolean kernelInfo) {
            long address = a.containsKey("address") ? (Integer) a.get("address") & 0xffffffffL : 0;
            boolean loader = state() != APP, ok = true;
            switch (name) {
                case "Boot$Reset": state = BOOT; break;
                case "Boot$Poll": out.put("id", state() == APP ? programId : state() == KERNEL ? kernelId : bootId); break;
                case "Boot$Version":
                    if (kernelInfo && state() != KERNEL) return false;
                    byte id = kernelInfo || state() == APP ? programId : state() == KERNEL ? kernelId : bootId;
                    out.put("version", id << 24 | (kernelInfo || state() == APP ? revision : 0));
                    break;
                case "Boot$Run":
                    Long first = flash.isEmpty() ? null : flash.firstKey();
                    if (first != null && flash.containsKey(first + 3)) {
                        programId = flash.get(first);
                        revision = (flash.get(first + 2) & 0xff) << 8 | flash.get(first + 3) & 0xff;
                        inBoot = false;
                    }
                    ok = !inBoot;
                    if (ok) state = APP;
                    break;
                case "Boot$Write":
                case "Boot$Program":
                    ok = loader && !(name.endsWith("Write") ? refuseKernel : refuseWrite);
                    byte[] b = bytes((ByteBuffer) a.get("bytes"));
                    for (int i = 0; ok && i < b.length; i++) (name.endsWith("Write") ? ram : flash).put(address + i, b[i]);
                    break;
                case "Boot$Jump":
                    ok = loader && ram.containsKey(address);
                    if (ok) {
                        kernelId = ram.get(address);
                        state = KERNEL;
                    }
                    break;
                case "Boot$Erase":
                    ok = loader && !refuseErase;
                    if (ok) {
                        flash.clear();
                        inBoot = true;
                    }
                    break;
                case "Boot$Datetime":
                    datetime = String.format("20%02d-%02d-%02d %02d:%02d:%02d", a.get("year"), a.get("month"),
                            a.get("day"), a.get("hour"), a.get("minute"), a.get("second"));
                    break;
                default:
                    return false;
            }
            out.put("result", ok ? 1 : 0);
            return true;
        }
    }
}
