package com.elnoro.mds;

import android.content.Context;

import com.elnoro.mds.internal.workqueue.QueueOperation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Stand-in for the sensor maker's MDS library, written from its callers in this repository. It
 * rebuilds no Bluetooth device: it keeps plain devices in memory, shared by every Mds instance and
 * keyed by MAC, and answers only the paths that FenlenorSensor uses (/Time, /Time/Detailed,
 * /Meas/Acc/Config, /Meas/Gyro/Config, /Component/Leds/0, /Component/Led). A subscription to IMU9
 * replays, in real time at the asked rate, recorded samples from a text file of nine
 * comma-separated numbers a line (acc x,y,z m/s², gyro x,y,z deg/s, magn x,y,z µT), named by the
 * system property mds.imu9.MAC for one device, else mds.imu9 for all; at the end it starts again.
 * Every request runs as a QueueOperation on one work queue guarded by a semaphore. Every callback
 * arrives on the stand-in's own thread, "mds-stand-in".
 */
public class Mds {

    private static final int SAMPLES_PER_PACKET = 4;

    private static final ScheduledExecutorService THREAD = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "mds-stand-in"));
    private static final ExecutorService DISPATCHER = Executors.newSingleThreadExecutor(r -> daemon(r, "mds-queue"));
    private static final Semaphore QUEUE = new Semaphore(1);

    /**
     * Touched on THREAD only.
     */
    private static final Map<String, Device> DEVICES = new HashMap<>();

    private static class Device {
        final String mac;
        final String serial;
        final long startNanos = System.nanoTime();
        long utcOffsetUs = System.currentTimeMillis() * 1000L;
        boolean connected;
        boolean ledOn;
        MdsConnectionListener listener;
        final List<Stream> streams = new ArrayList<>();

        Device(String mac) {
            this.mac = mac;
            this.serial = mac.replace(":", "");
        }

        long elapsedUs() {
            return (System.nanoTime() - startNanos) / 1000L;
        }
    }

    private static class Stream implements MdsSubscription {
        volatile boolean ended;
        ScheduledFuture<?> future;

        @Override
        public void unsubscribe() {
            ended = true;
        }
    }

    private interface Job {
        String run() throws Exception;
    }

    public static class Builder {
        public Mds build(Context context) {
            return new Mds();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /**
     * The dispatcher takes the queue's one permit, hands it to the operation and runs the
     * operation on THREAD; the operation gives the permit back when it finishes.
     */
    private static void enqueue(Job job, Consumer<String> success, Consumer<MdsException> failure) {
        QueueOperation<String> operation = new QueueOperation<String>() {
            @Override
            protected void protectedRun() throws Throwable {
                onCompleted(job.run());
            }

            @Override
            protected void onCompleted(String result) {
                super.onCompleted(result);
                success.accept(result);
            }

            @Override
            protected void onError(Throwable throwable) {
                super.onError(throwable);
                failure.accept(throwable instanceof MdsException ? (MdsException) throwable : new MdsException(String.valueOf(throwable)));
            }
        };
        DISPATCHER.execute(() -> {
            QUEUE.acquireUninterruptibly();
            operation.setQueueBlockingSemaphore(QUEUE);
            THREAD.execute(operation);
        });
    }

    private static Device connectedDevice(String serial) throws MdsException {
        for (Device device : DEVICES.values()) {
            if (device.connected && device.serial.equals(serial)) {
                return device;
            }
        }
        throw new MdsException("no connected device with serial " + serial);
    }

    public void connect(String mac, MdsConnectionListener listener) {
        enqueue(() -> {
            Device device = DEVICES.computeIfAbsent(mac, Device::new);
            device.connected = true;
            device.listener = listener;
            listener.onConnect(mac);
            return device.serial;
        }, serial -> listener.onConnectionComplete(mac, serial), listener::onError);
    }

    public void disconnect(String mac) {
        enqueue(() -> {
            Device device = DEVICES.get(mac);
            if (device == null || !device.connected) {
                return null;
            }
            device.connected = false;
            for (Stream stream : device.streams) {
                stream.ended = true;
            }
            device.streams.clear();
            return mac;
        }, m -> {
            if (m != null) {
                DEVICES.get(m).listener.onDisconnect(m);
            }
        }, e -> { });
    }

    public void get(String uri, String contract, MdsResponseListener listener) {
        enqueue(() -> answer("GET", uri, contract), data -> listener.onSuccess(data, new MdsHeader(200)), listener::onError);
    }

    public void put(String uri, String contract, MdsResponseListener listener) {
        enqueue(() -> answer("PUT", uri, contract), data -> listener.onSuccess(data, new MdsHeader(200)), listener::onError);
    }

    /**
     * uri is scheme://serial/path.
     */
    private static String answer(String method, String uri, String contract) throws Exception {
        String address = uri.substring(uri.indexOf("://") + 3);
        int slash = address.indexOf('/');
        Device device = connectedDevice(slash < 0 ? address : address.substring(0, slash));
        String path = slash < 0 ? "" : address.substring(slash);
        long elapsedUs = device.elapsedUs();
        switch (method + " " + path) {
            case "PUT /Time":
                device.utcOffsetUs = new JSONObject(contract).getLong("value") - elapsedUs;
                return "{}";
            case "GET /Time/Detailed":
                return "{\"Content\": {\"utcTime\": " + (device.utcOffsetUs + elapsedUs)
                        + ", \"relativeTime\": " + elapsedUs / 1000L + "}}";
            case "PUT /Meas/Acc/Config":
            case "PUT /Meas/Gyro/Config":
                return "{}";
            case "GET /Component/Leds/0":
                return "{\"Content\": {\"IsOn\": " + device.ledOn + "}}";
            case "PUT /Component/Led":
                device.ledOn = new JSONObject(contract).getBoolean("isOn");
                return "{}";
            default:
                throw new MdsException("unknown path: " + method + " " + uri);
        }
    }

    /**
     * Only uri scheme://MDS/EventListener with the contract {"Uri": "serial/Meas/IMU9/rate"}.
     */
    public MdsSubscription subscribe(String uri, String contract, MdsNotificationListener listener) {
        Stream stream = new Stream();
        enqueue(() -> {
            String target = new JSONObject(contract).getString("Uri");
            String[] parts = target.split("/");
            if (!uri.endsWith("://MDS/EventListener") || parts.length != 4 || !target.contains("/Meas/IMU9/")) {
                throw new MdsException("unknown subscription: " + uri + " " + contract);
            }
            Device device = connectedDevice(parts[0]);
            int rate = Integer.parseInt(parts[3]);
            List<double[]> rows = readSamples(device.mac);
            if (stream.ended) {
                return "";
            }
            device.streams.add(stream);
            long startMs = device.elapsedUs() / 1000L;
            long[] next = {0};
            stream.future = THREAD.scheduleAtFixedRate(() -> {
                if (stream.ended) {
                    stream.future.cancel(false);
                    device.streams.remove(stream);
                    return;
                }
                StringBuilder acc = new StringBuilder();
                StringBuilder gyro = new StringBuilder();
                StringBuilder magn = new StringBuilder();
                long timestamp = startMs + next[0] * 1000L / rate;
                for (int i = 0; i < SAMPLES_PER_PACKET; i++, next[0]++) {
                    double[] row = rows.get((int) (next[0] % rows.size()));
                    String separator = i == 0 ? "" : ",";
                    acc.append(separator).append(xyz(row, 0));
                    gyro.append(separator).append(xyz(row, 3));
                    magn.append(separator).append(xyz(row, 6));
                }
                listener.onNotification("{\"Body\": {\"Timestamp\": " + timestamp + ", \"ArrayAcc\": [" + acc
                        + "], \"ArrayGyro\": [" + gyro + "], \"ArrayMagn\": [" + magn + "]}}");
            }, 0, SAMPLES_PER_PACKET * 1000000L / rate, TimeUnit.MICROSECONDS);
            return "";
        }, data -> { }, listener::onError);
        return stream;
    }

    private static String xyz(double[] row, int from) {
        return "{\"x\": " + row[from] + ", \"y\": " + row[from + 1] + ", \"z\": " + row[from + 2] + "}";
    }

    private static List<double[]> readSamples(String mac) throws IOException, MdsException {
        String file = System.getProperty("mds.imu9." + mac, System.getProperty("mds.imu9"));
        if (file == null) {
            throw new MdsException("no data file: set the system property mds.imu9 or mds.imu9." + mac);
        }
        List<double[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] fields = line.split(",");
            double[] row = new double[9];
            for (int i = 0; i < 9; i++) {
                row[i] = Double.parseDouble(fields[i].trim());
            }
            rows.add(row);
        }
        if (rows.isEmpty()) {
            throw new MdsException("no samples in " + file);
        }
        return rows;
    }
}
