package shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for android.net.LocalSocket under Robolectric, whose native socket cannot connect:
 * a JDK unix-domain SocketChannel. The JDK cannot pass file descriptors, so only data goes.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Robolectric's data folders are deeper than a unix socket's path may be: go through a
        // short link to the socket's folder.
        Path socket = Paths.get(endpoint.getName()).toAbsolutePath();
        Path link = Files.createTempDirectory("ls").resolve("d");
        Files.createSymbolicLink(link, socket.getParent());
        try {
            channel = SocketChannel.open(UnixDomainSocketAddress.of(link.resolve(socket.getFileName())));
        } finally {
            Files.delete(link);
            Files.delete(link.getParent());
        }
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        // data only
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }
}
