/*
 * STAND-IN for the PC program that the app drives (not part of the app). It listens on
 * 127.0.0.1:5678, one request per connection, and prints one line for each command it gets:
 *   root            -> [{"DRIVES":[{"NM":"<shared folder>"}]}]
 *   root<path>      -> a folder's FILES and DIRS as JSON, "direrr" for an empty or unreadable one,
 *                      a file's bytes
 *   files<n>        -> n files (name line, size as a long, bytes) saved into the shared folder
 *   sendback        -> a PNG that it draws from its own state: pointer, buttons, scroll
 *   anything else   -> a move "dx,dy", a spot "x:y", "dblclick<x>:<y>", "mpress<b>", "mdown<b>",
 *                      "scrol<n>" or "kPress<code>", which changes that state; "Testing" changes nothing
 * Start: java stubs/PcServer.java <shared folder>
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;

public class PcServer implements Runnable {
    public static final int WIDTH = 320, HEIGHT = 200;

    /** every command line received, in order */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final File folder;
    private final ServerSocket server;
    private double x = WIDTH / 2.0, y = HEIGHT / 2.0;
    private int scroll;
    private String button = "";
    private final StringBuilder typed = new StringBuilder();

    public PcServer(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 5678));
    }

    public static void main(String[] args) throws IOException {
        System.out.println("PC stand-in on 127.0.0.1:5678, sharing " + new File(args[0]).getCanonicalPath());
        new PcServer(new File(args[0])).run();
    }

    /** serves on a background thread until close() */
    public PcServer start() {
        Thread thread = new Thread(this, "pc-stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                handle(socket);
            } catch (Exception e) {
                if (!server.isClosed()) System.out.println("error: " + e);
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        OutputStream out = socket.getOutputStream();
        @SuppressWarnings("deprecation")
        String line = in.readLine();
        if (line == null) return;
        commands.add(line);
        String result;
        if (line.equals("root")) {
            out.write(("[{\"DRIVES\":[{\"NM\":" + quote(folder.getPath()) + "}]}]").getBytes(StandardCharsets.UTF_8));
            result = "drives listed";
        } else if (line.startsWith("root")) {
            result = serve(new File(line.substring(4)).getCanonicalFile(), out);
        } else if (line.matches("files\\d+")) {
            result = receive(in, Integer.parseInt(line.substring(5)));
        } else if (line.equals("sendback")) {
            ImageIO.write(draw(), "png", out);
            result = "screen sent";
        } else {
            result = apply(line);
        }
        out.flush();
        System.out.println(line + " -> " + result);
    }

    private String serve(File target, OutputStream out) throws IOException {
        File[] children = target.listFiles();
        boolean inside = target.toPath().startsWith(folder.toPath());
        if (inside && target.isFile()) {
            Files.copy(target.toPath(), out);
            return target.length() + " bytes sent";
        }
        if (!inside || children == null || children.length == 0) {
            out.write("direrr".getBytes(StandardCharsets.UTF_8));
            return "direrr";
        }
        StringBuilder files = new StringBuilder(), dirs = new StringBuilder();
        for (File child : children) {
            StringBuilder list = child.isDirectory() ? dirs : files;
            list.append(list.length() == 0 ? "" : ",").append("{\"NM\":").append(quote(child.getPath())).append("}");
        }
        out.write(("[{\"FILES\":[" + files + "]},{\"DIRS\":[" + dirs + "]}]").getBytes(StandardCharsets.UTF_8));
        return children.length + " entries listed";
    }

    @SuppressWarnings("deprecation")
    private String receive(DataInputStream in, int count) throws IOException {
        List<String> saved = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String name = new File(in.readLine().trim()).getName();
            long size = in.readLong();
            try (FileOutputStream file = new FileOutputStream(new File(folder, name))) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while (size > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, size))) > 0) {
                    file.write(buffer, 0, read);
                    size -= read;
                }
            }
            saved.add(name);
        }
        return "saved " + saved;
    }

    private synchronized String apply(String command) {
        String spot = command.startsWith("dblclick") ? command.substring(8) : command;
        if (spot.matches("-?[\\d.]+:-?[\\d.]+")) {
            String[] xy = spot.split(":");
            moveTo(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            button = command.startsWith("dblclick") ? "double click" : "click";
        } else if (command.matches("-?[\\d.E-]+,-?[\\d.E-]+")) {
            String[] d = command.split(",");
            moveTo(x + Double.parseDouble(d[0]), y + Double.parseDouble(d[1]));
        } else if (command.startsWith("mpress") || command.startsWith("mdown")) {
            boolean right = command.endsWith("4096");
            button = (right ? "right " : "left ") + (command.startsWith("mdown") ? "down" : "click");
        } else if (command.startsWith("scrol")) {
            scroll += Integer.parseInt(command.substring(5));
        } else if (command.startsWith("kPress")) {
            typed.append((char) Integer.parseInt(command.substring(6)));
        } else {
            return "ignored";
        }
        return String.format("pointer %.0f,%.0f, button %s, scroll %d, typed \"%s\"", x, y, button, scroll, typed);
    }

    private void moveTo(double newX, double newY) {
        x = Math.max(0, Math.min(WIDTH - 1, newX));
        y = Math.max(0, Math.min(HEIGHT - 1, newY));
    }

    /** the "screen": a dark desk, a scroll bar, and the pointer coloured by the last button */
    private synchronized BufferedImage draw() {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x263238));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(new Color(0x90A4AE));
        g.fillRect(WIDTH - 8, Math.floorMod(scroll * 10, HEIGHT - 20), 8, 20);
        g.setColor(button.startsWith("right") ? Color.ORANGE : button.isEmpty() ? Color.WHITE : Color.GREEN);
        g.fillRect((int) x - 3, (int) y - 3, 7, 7);
        g.dispose();
        return image;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
