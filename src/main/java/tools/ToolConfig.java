package tools;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.evroren.evroren.ProxyConfig;

/**
 * Reads the tool configuration (res/raw/tool, "name = value" lines): the server that the library
 * connects to. Settings that are absent keep their defaults.
 */
public class ToolConfig {

    @NonNull
    private final Properties properties = new Properties();

    /**
     * A null stream leaves the defaults.
     */
    public void load(@Nullable InputStream inputStream) throws IOException {

        if (inputStream != null) {
            properties.load(inputStream);
        }
    }

    @NonNull
    public String get(@NonNull String name, @NonNull String defaultValue) {

        return properties.getProperty(name, defaultValue).trim();
    }

    @NonNull
    public ProxyConfig getProxyConfig() {

        return new ProxyConfig(get("server.name", "server"), get("server.host", ""),
                Integer.parseInt(get("server.port", "0")), get("server.path", "/"),
                Boolean.parseBoolean(get("server.ipv6", "false")));
    }
}
