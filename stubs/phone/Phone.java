/*
 * Stand-in for a rooted phone running PowerKeeper, with this module enabled in the Xposed manager or
 * not. As the Xposed host does, it loads the class named in xposed_init into PowerKeeper's main
 * process; as the phone's shell does, it answers dumpsys and input on a loopback port
 * (MFS_PHONE_PORT, default 48230), one command per connection, for stubs/shell/ to reach.
 */
package phone;

import com.miui.powerkeeper.statemachine.PhoneSleepModeController;
import com.miui.powerkeeper.statemachine.PowerStateMachineService;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Phone implements Closeable {
    private static final String SERVICE = "dumpsys activity service com.miui.powerkeeper/.statemachine.PowerStateMachineService";
    private final Path battery;
    private final PhoneSleepModeController controller;
    private final PowerStateMachineService service = new PowerStateMachineService();
    private final ServerSocket server = new ServerSocket();

    public Phone(Path log, Path battery, int foreignSim, boolean module) throws Throwable {
        this.battery = battery;
        XposedBridge.unhookAll();
        controller = new PhoneSleepModeController(Files.readAllLines(log), foreignSim);
        if (module) {
            XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
            param.packageName = param.processName = "com.miui.powerkeeper";
            param.classLoader = Phone.class.getClassLoader();
            // The whole trimmed file is taken as one class name. The Xposed framework reads
            // xposed_init line by line, loading each class and skipping blank lines and lines
            // starting with #.
            String name = Files.readString(Path.of("src/main/assets/xposed_init")).trim();
            ((IXposedHookLoadPackage) param.classLoader.loadClass(name).getDeclaredConstructor().newInstance()).handleLoadPackage(param);
        }
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(System.getenv().getOrDefault("MFS_PHONE_PORT", "48230"))));
        Thread thread = new Thread(this::serve, "phone");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                String command = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8)).readLine().trim();
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), UTF_8));
                if (command.startsWith(SERVICE)) {
                    String[] args = command.substring(SERVICE.length()).trim().split("\\s+");
                    XposedHelpers.callMethod(service, "dump", new FileDescriptor(), out, args[0].isEmpty() ? new String[0] : args);
                } else if (command.equals("dumpsys batterystats --checkin --history")) {
                    out.print(Files.readString(battery));
                } else if (!command.startsWith("input keyevent ")) {
                    out.println("phone: unknown command: " + command);
                }
                out.flush();
            } catch (Throwable e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        controller.thread.quitSafely();
    }
}
