package hev.htproxy;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Stand-in for the native tunnel (hev-socks5-tunnel's TProxyService), which is Android native code
 * and can't run here. It moves no packets: start reads the YAML config it is given and fails on one
 * it can't use (no tunnel section with a positive mtu and an ipv4 address, no socks5 section with an
 * address and a port 1..65535) or on a descriptor that isn't open. It runs until stopped or until
 * that descriptor is closed, which is when the real tunnel's reads would fail and it would exit.
 */
public final class TProxyService {
    private Path descriptor;
    private Path device;
    private boolean running;

    public synchronized boolean TProxyStartService(String configPath, int fd) {
        try (InputStream in = new FileInputStream(configPath)) {
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            if (!(root instanceof Map)) return false;
            Object tunnel = ((Map<?, ?>) root).get("tunnel");
            Object socks = ((Map<?, ?>) root).get("socks5");
            if (!(tunnel instanceof Map) || !(socks instanceof Map)) return false;
            Object mtu = ((Map<?, ?>) tunnel).get("mtu");
            Object ipv4 = ((Map<?, ?>) tunnel).get("ipv4");
            Object address = ((Map<?, ?>) socks).get("address");
            Object port = ((Map<?, ?>) socks).get("port");
            if (!(mtu instanceof Integer) || (Integer) mtu <= 0 || !(ipv4 instanceof String)
                    || !(address instanceof String) || !(port instanceof Integer)
                    || (Integer) port < 1 || (Integer) port > 65535) return false;
            // The descriptor is checked through /proc, so a closed or reused number is noticed.
            descriptor = Paths.get("/proc/self/fd/" + fd);
            device = Files.readSymbolicLink(descriptor);
            running = true;
            return true;
        } catch (Exception e) {
            running = false;
            return false;
        }
    }

    public synchronized void TProxyStopService() {
        running = false;
    }

    public synchronized boolean TProxyIsRunning() {
        if (!running) return false;
        try {
            running = device.equals(Files.readSymbolicLink(descriptor));
        } catch (Exception e) {
            running = false;
        }
        return running;
    }
}
