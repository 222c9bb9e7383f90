/*
 * Connects to a bonded Bluetooth device over an RFCOMM socket and forwards the text it receives to
 * one Handler as Android Messages. All state is static, so there is one connection per process.
 * connectDeviceAsync closes any previous socket, creates a new one and connects on a background
 * thread, which then starts a second thread that reads the stream. A Message's what field is
 * JOONKOOD for received text or TEADE for status and error text. Messages built while no handler
 * is set are not sent, so setHandler should be called first.
 */
package kma.tellikma;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BluetoothLugeja {

    public static final int JOONKOOD = 1;
    public static final int TEADE = 2;

    private static final UUID teenuse_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Prefix for the connected notice, kept static so that reconnects started from the reading
     * thread reuse it.
     */
    private static String ühendatudTeade = "";
    private static BluetoothSocket socket;
    private static InputStream inStream;
    private static Handler handler;

    public static void connectDeviceAsync(BluetoothDevice device, String ühendatudTeade) {
        BluetoothLugeja.ühendatudTeade = ühendatudTeade;
        disconnectSocket();

        try {
            socket = device.createRfcommSocketToServiceRecord(teenuse_UUID);
        } catch (IOException e) {
            saadaSõnum(TEADE, e.getMessage());
            return;
        }
        connectSocketAsync();
    }

    private static void connectSocketAsync() {
        if (socket == null) return;

        new Thread(() -> {
            // Runs on the new thread because connect() blocks until the link is up or fails.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            try {
                socket.connect();
                if (socket.isConnected()) {
                    // For example, a prefix "Connected" and a device named "Reader" give the
                    // notice "Connected Reader".
                    saadaSõnum(TEADE, ühendatudTeade + " " + socket.getRemoteDevice().getName());
                    alustaLugemist();
                }
            } catch (IOException e) {
                saadaSõnum(TEADE, e.getMessage());
                disconnectSocket();
            }
        }).start();
    }

    private static void alustaLugemist() {
        if (socket == null) return;
        try {
            inStream = socket.getInputStream();
        }
        catch (IOException e) {
            return;
        }

        new Thread(() ->{
            while (true) {
                try {
                    // Each read of up to 1024 bytes becomes one message, decoded with the platform
                    // default charset and trimmed, so a chunk holding only whitespace such as
                    // "\r\n" sends nothing, and text split across two reads arrives as two
                    // messages.
                    byte[] buffer = new byte[1024];
                    int n = inStream.read(buffer);
                    // End of stream is turned into an IOException so that it takes the same
                    // reconnect path as a read error.
                    if (n < 0) throw new IOException("End of stream");

                    String teade = new String(buffer, 0, n).trim();
                    if (teade.length() > 0) saadaSõnum(JOONKOOD, teade);
                    } catch (IOException e) {
                        // On any read failure this thread ends after a reconnect attempt on the
                        // current socket; if that succeeds, a new reading thread is started.
                        connectSocketAsync();
                        return;
                }
            }
        }).start();
    }

    public static void disconnectSocket() {
        if (socket != null) {
            try {
                socket.close();
                // The field is cleared only after close() returns normally.
                socket = null;
            } catch (IOException ignored) {}
        }
    }

    private static void saadaSõnum(int tüüp, String teade) {
        Message msg = Message.obtain();
        msg.what = tüüp;
        msg.obj = teade;
        if (handler != null) handler.sendMessage(msg);
    }

    public static void setHandler(Handler handler) {
        BluetoothLugeja.handler = handler;
    }

    /**
     * Matches against the device name, a "\r\n" line break, then the hardware address. Any
     * exception, such as a missing adapter, or no match gives null.
     */
    public static BluetoothDevice getSeadistatudDevice(String nimiJaAadress) {
        if (nimiJaAadress == null) return null;

        try {
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                if (nimiJaAadress.equals(device.getName() + "\r\n" + device.getAddress()))
                    return device;
            }
        }
        catch (Exception ignored) {}
        return null;
    }
}
