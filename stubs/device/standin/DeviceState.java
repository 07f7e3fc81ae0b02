// Stand-in for the people-counting device (the master and its sensors), used by the start command
// and the tests. It is NOT the real firmware: it keeps the device's state in memory and answers
// each command of the app's protocol from that state (see PROJECT.md, "Protocol").
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The device's state plus {@link #answer(String, String)}, which applies one command and returns
 * the one-line reply. Tests may read and set the public fields directly.
 */
public class DeviceState {

    /** Target id of the master, as the relay and the app name it. */
    public static final String MASTER = "maestro";

    // Parameters reported by "B" (names follow Conexion).
    public volatile int count;          // actual
    public volatile int maximo;
    public volatile int limite;         // warning limit
    public volatile int brillo;
    public volatile int volumen;
    public volatile int velocidad;
    public volatile int pin;
    public volatile boolean alarmaESI;
    public volatile boolean alarmaSSI;
    public volatile boolean encendido;  // display on
    public volatile boolean idioma;     // true = Spanish
    public volatile boolean formatoHora; // true = 12 h
    public volatile int colorReloj;     // 0-25
    public volatile boolean tipoVista;  // true = clock view
    public volatile boolean mostrarReloj;
    public volatile int delay;
    public volatile String horario;     // "HH:MM - HH:MM"
    public volatile boolean servicio;   // statistics service

    /** Firmware version answered to "A"; 1 means a bare "OK" and a 21-char "B". */
    public volatile int version;
    /** While true the master answers "onMenu" to everything but "A". */
    public volatile boolean menuOpen;
    /** Whether the master is online at the relay. */
    public volatile boolean online;

    /** Records "enabled,controller 0-4,type", answered to "S" joined by (char) 15. */
    public final List<String> controllers = new CopyOnWriteArrayList<>();
    /** Sensor id -> mode letter (A-F), in order. Synchronize on it to iterate. */
    public final Map<String, String> sensors = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Ids of the sensors that are online. */
    public final Set<String> sensorsOnline = new CopyOnWriteArraySet<>();

    // What the send-type commands delivered last.
    public volatile String lastMessage;       // "D" body
    public volatile String lastMessageColor;  // "D" colour letter V|A|R
    public volatile String wifiSsid;          // "F"
    public volatile String wifiPassword;
    public volatile String remoteSsid;        // local "V" ssid\rpass\ruser\rserial
    public volatile String remotePassword;
    public volatile String remoteUser;
    public volatile String remoteSerial;
    public volatile String lastTime;          // "H": the 12 digits HHmmssddMMyy

    /** Every command addressed to the master, in order of arrival (including "A"). */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Every command addressed to a sensor, as "sensorId:command". */
    public final List<String> sensorReceived = new CopyOnWriteArrayList<>();

    public DeviceState() {
        reset();
    }

    /** Restores the defaults and clears the logs. */
    public synchronized void reset() {
        count = 5;
        maximo = 20;
        limite = 15;
        brillo = 8;
        volumen = 3;
        velocidad = 5;
        pin = 12345;
        alarmaESI = true;
        alarmaSSI = false;
        encendido = true;
        idioma = true;
        formatoHora = false;
        colorReloj = 3;
        tipoVista = false;
        mostrarReloj = true;
        delay = 10;
        horario = "08:00 - 18:00";
        servicio = false;
        version = 2;
        menuOpen = false;
        online = true;
        controllers.clear();
        controllers.add("1,2,A");
        controllers.add("0,0,B");
        sensors.clear();
        sensors.put("sensor1", "A");
        sensors.put("sensor2", "C");
        sensorsOnline.clear();
        sensorsOnline.add("sensor1");
        lastMessage = null;
        lastMessageColor = null;
        wifiSsid = null;
        wifiPassword = null;
        remoteSsid = null;
        remotePassword = null;
        remoteUser = null;
        remoteSerial = null;
        lastTime = null;
        received.clear();
        sensorReceived.clear();
    }

    /** The last command the master received, or null. */
    public String lastReceived() {
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    /** Adds (or replaces) a sensor with its mode and online flag. */
    public void putSensor(String id, String mode, boolean isOnline) {
        sensors.put(id, mode);
        if (isOnline) {
            sensorsOnline.add(id);
        } else {
            sensorsOnline.remove(id);
        }
    }

    /** Ids online, master first when online, e.g. "maestro,sensor1"; "" when none. */
    public synchronized String onlineIds() {
        List<String> ids = new ArrayList<>();
        if (online) {
            ids.add(MASTER);
        }
        synchronized (sensors) {
            for (String id : sensors.keySet()) {
                if (sensorsOnline.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return String.join(",", ids);
    }

    /** The "B" parameter string, laid out as Conexion.setParams reads it. */
    public synchronized String params() {
        StringBuilder b = new StringBuilder();
        b.append(digits(count, 3)).append(digits(maximo, 3)).append(digits(limite, 3));
        b.append(digits(brillo, 2)).append(digits(velocidad, 2)).append(digits(volumen, 1));
        b.append(digits(pin, 3));
        b.append(bit(alarmaESI)).append(bit(alarmaSSI)).append(bit(encendido)).append(bit(idioma));
        if (version <= 1) {
            return b.toString();
        }
        b.append(bit(formatoHora)).append(digits(colorReloj, 2)).append(bit(tipoVista));
        b.append(bit(mostrarReloj)).append(digits(delay, 2));
        String h = horario == null ? "" : horario;
        b.append(String.format("%-13.13s", h));
        b.append(bit(servicio));
        b.append(digits(count, 4)).append(digits(maximo, 4)).append(digits(limite, 4));
        b.append(digits(pin, 5));
        return b.toString();
    }

    /** Applies one command addressed to target ("maestro" or a sensor id) and returns the reply. */
    public synchronized String answer(String target, String command) {
        if (command == null) {
            return "Error";
        }
        if (target == null || target.isEmpty() || target.equals(MASTER)) {
            received.add(command);
            return masterAnswer(command);
        }
        sensorReceived.add(target + ":" + command);
        return sensorAnswer(target, command);
    }

    private String sensorAnswer(String id, String command) {
        String mode = sensors.get(id);
        if (mode == null || !sensorsOnline.contains(id)) {
            return "Error";
        }
        if (command.equals("W0")) {
            return mode;
        }
        if (command.length() == 3 && command.startsWith("W1")) {
            char m = command.charAt(2);
            if (m >= 'A' && m <= 'F') {
                sensors.put(id, String.valueOf(m));
                return String.valueOf(m);
            }
        }
        return "Error";
    }

    private String masterAnswer(String command) {
        if (command.equals("A")) {
            return version == 1 ? "OK" : "OK" + version;
        }
        if (menuOpen) {
            return "onMenu";
        }
        if (command.isEmpty()) {
            return "Error";
        }
        char op = command.charAt(0);
        String arg = command.substring(1);
        switch (op) {
            case 'B':
                return arg.isEmpty() ? params() : "Error";
            case 'C':
                if (arg.equals("+")) {
                    count = Math.min(count + 1, 9999);
                } else if (arg.equals("-")) {
                    count = Math.max(count - 1, 0);
                } else if (arg.equals("0")) {
                    count = 0;
                } else {
                    return "Error";
                }
                return Integer.toString(count);
            case 'D':
                if (arg.isEmpty() || "VAR".indexOf(arg.charAt(0)) < 0) {
                    return "Error";
                }
                lastMessageColor = arg.substring(0, 1);
                lastMessage = arg.substring(1);
                return "OK";
            case 'E': {
                Boolean on = flag(arg);
                if (on == null) {
                    return "Error";
                }
                encendido = on;
                return bit(on);
            }
            case 'F': {
                int sep = arg.indexOf((char) 15);
                if (sep < 0) {
                    return "Error";
                }
                wifiSsid = arg.substring(0, sep);
                wifiPassword = arg.substring(sep + 1);
                return "OK";
            }
            case 'G': {
                Integer n = number(arg, 5);
                if (n == null) {
                    return "Error";
                }
                pin = n;
                return Integer.toString(pin);
            }
            case 'H': {
                if (!arg.matches("[01][0-9]{12}")) {
                    return "Error";
                }
                formatoHora = arg.charAt(0) == '1';
                lastTime = arg.substring(1);
                return bit(formatoHora);
            }
            case 'I': {
                Integer n = number(arg, 2);
                if (n == null) {
                    return "Error";
                }
                brillo = n;
                return Integer.toString(brillo);
            }
            case 'J': {
                Integer n = number(arg, 1);
                if (n == null) {
                    return "Error";
                }
                volumen = n;
                return Integer.toString(volumen);
            }
            case 'K': {
                Integer n = number(arg, 2);
                if (n == null) {
                    return "Error";
                }
                velocidad = n;
                return Integer.toString(velocidad);
            }
            case 'L': {
                Integer n = number(arg, 2);
                if (n == null || n > 25) {
                    return "Error";
                }
                colorReloj = n;
                return Integer.toString(colorReloj);
            }
            case 'M': {
                Integer n = number(arg, 4);
                if (n == null) {
                    return "Error";
                }
                maximo = n;
                return Integer.toString(maximo);
            }
            case 'N': {
                Integer n = number(arg, 4);
                if (n == null) {
                    return "Error";
                }
                limite = n;
                return Integer.toString(limite);
            }
            case 'O':
            case 'P':
            case 'R':
            case 'Q':
            case 'U': {
                Boolean on = flag(arg);
                if (on == null) {
                    return "Error";
                }
                switch (op) {
                    case 'O': alarmaESI = on; break;
                    case 'P': alarmaSSI = on; break;
                    case 'R': mostrarReloj = on; break;
                    case 'Q': tipoVista = on; break;
                    default: idioma = on; break;
                }
                return bit(on);
            }
            case 'S':
                return arg.isEmpty() ? String.join(String.valueOf((char) 15), controllers) : "Error";
            case 'T': {
                Integer n = number(arg, 2);
                if (n == null) {
                    return "Error";
                }
                delay = n;
                return Integer.toString(delay);
            }
            case 'V': {
                if (arg.matches("[0-9]{2}:[0-9]{2} - [0-9]{2}:[0-9]{2}")) {
                    horario = arg;
                    return horario;
                }
                String[] f = arg.split("\r", -1);
                if (f.length != 4) {
                    return "Error";
                }
                remoteSsid = f[0];
                remotePassword = f[1];
                remoteUser = f[2];
                remoteSerial = f[3];
                return "OK";
            }
            case 'W': {
                Boolean on = flag(arg);
                if (on == null) {
                    return "Error";
                }
                servicio = on;
                return bit(on);
            }
            default:
                return "Error";
        }
    }

    private static Boolean flag(String s) {
        if (s.equals("1")) {
            return Boolean.TRUE;
        }
        if (s.equals("0")) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** Digits only, at most maxDigits of them after leading zeros; else null. */
    private static Integer number(String s, int maxDigits) {
        if (!s.matches("[0-9]+")) {
            return null;
        }
        String t = s.replaceFirst("^0+(?=.)", "");
        if (t.length() > maxDigits) {
            return null;
        }
        return Integer.valueOf(t);
    }

    private static String bit(boolean b) {
        return b ? "1" : "0";
    }

    /** value mod 10^width, zero-padded to width digits. */
    private static String digits(int value, int width) {
        int mod = (int) Math.pow(10, width);
        return String.format("%0" + width + "d", Math.floorMod(value, mod));
    }
}
