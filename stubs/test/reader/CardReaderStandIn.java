/*
 * Stand-in for the gaming machine's card reader, a BLE peripheral with the UART service
 * 6E400001-B5A3-F393-E0A9-E50E24DCCA9E. It exists only behind Robolectric's Bluetooth shadows:
 * it advertises to the phone's active scans, accepts the phone's GATT connection, exposes RX
 * (the phone writes) and TX (the reader notifies), and answers each P2P message of the card
 * reader protocol (see the app's frames/keys packages) with a P2P ack carrying the message's
 * sequence number, then the response data frame.
 */
package reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.KeyAgreement;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * One card reader. Everything it does runs on the main looper (Robolectric keeps it paused, so
 * the driver must idle it with time passing: see {@link MainLoop}). Setters may be called at any
 * time from the main thread.
 */
public class CardReaderStandIn {
    public static final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID RX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID TX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Message types (byte 0 of every message). */
    static final byte P2P_MESSAGE = 0x01;
    static final byte P2P_ACCEPTED = (byte) 0x81;

    /** How often the reader advertises, and how long a connection takes to come up. */
    static final long ADVERTISING_INTERVAL_MS = 100;
    static final long CONNECT_DELAY_MS = 50;
    /** A data frame the phone has not acked within this time is given up, and the next one goes. */
    static final long DATA_FRAME_ACK_TIMEOUT_MS = 1000;

    private final Context context;
    private final String address;
    private final String name;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final KeyPair keyPair;

    private boolean started;
    private boolean inRange = true;
    private int rssi = -50;
    private int sessionStartResult = 0;
    private int notificationWriteStatus = BluetoothGatt.GATT_SUCCESS;
    private byte[] playerProfile = {1, 0, 1, 2, 0, 0, 0, 0};
    private boolean trace;

    private BluetoothDevice device;
    private Link link;
    private short nextSequence = 1;

    /** Data frames waiting to be notified; one is in flight until the phone acks it. */
    private final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
    private byte[] inFlight;
    private Runnable inFlightTimeout;

    private final List<Byte> receivedCommands = new ArrayList<>();
    private String accountNumber;
    private PublicKey phonePublicKey;
    private byte[] sharedSecret;

    public CardReaderStandIn(Context context) {
        this(context, "C0:FF:EE:00:00:01", "CardRdr");
    }

    public CardReaderStandIn(Context context, String address, String name) {
        this.context = context.getApplicationContext();
        this.address = address;
        this.name = name;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("no EC P-256 key pair", e);
        }
    }

    // ---------------------------------------------------------------- settings

    /** Powers the reader on: from now on it advertises while in range and not connected. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        main.post(advertiser);
    }

    /** Powers the reader off: no more advertising, and a live link drops. */
    public void stop() {
        started = false;
        main.removeCallbacks(advertiser);
        dropLink();
    }

    /**
     * Whether the reader is within radio range at all. Out of range it does not advertise, does
     * not answer connection attempts, and a live link is lost (status 8, connection timeout).
     */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            dropLink();
        }
    }

    /** Signal strength as the phone sees it, in dBm: in advertisements and in readRemoteRssi. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (link != null) {
            link.shadow.setRssi(rssi);
        }
    }

    /** Result byte of the SESSION START ACK (0 ok, 1..9 errors). */
    public void setSessionStartResult(int result) {
        this.sessionStartResult = result;
    }

    /**
     * GATT status the reader answers the phone's write of TX's client configuration descriptor
     * with; only success (0) turns its notifications on.
     */
    public void setNotificationWriteStatus(int status) {
        this.notificationWriteStatus = status;
    }

    /** Fields of the PLAYER PROFILE frame sent after a successful session start. */
    public void setPlayerProfile(int ecashEnabled, int pinEnabled, int fundTag1, int fundTag2, int fundAmount) {
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) ecashEnabled).put((byte) pinEnabled).put((byte) fundTag1).put((byte) fundTag2).putInt(fundAmount);
        playerProfile = b.array();
    }

    /** Prints each message in and out on System.out. */
    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    /** Sends a FUND TRANSFER STATUS frame (0x83): status, then the amount. */
    public void sendFundsTransfer(int status, int amount) {
        ByteBuffer b = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) status).putInt(amount);
        queueDataFrame((byte) 0x83, b.array());
    }

    /** Sends a GET BALANCE ACK frame (0x88): pairs of fund tag and amount. */
    public void sendBalance(int... tagAmountPairs) {
        int count = tagAmountPairs.length / 2;
        ByteBuffer b = ByteBuffer.allocate(1 + count * 5).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) count);
        for (int i = 0; i < count; i++) {
            b.put((byte) tagAmountPairs[2 * i]).putInt(tagAmountPairs[2 * i + 1]);
        }
        queueDataFrame((byte) 0x88, b.array());
    }

    // ---------------------------------------------------------------- what it has seen

    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        return link != null && link.up && !link.shadow.isClosed();
    }

    /** Command ids of the P2P messages received, in order. */
    public List<Byte> getReceivedCommands() {
        return new ArrayList<>(receivedCommands);
    }

    /** Account number of the last SESSION_START. */
    public String getAccountNumber() {
        return accountNumber;
    }

    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    /** The phone's key from the last CLIENT_KEY_EXCHANGE, or null. */
    public PublicKey getPhonePublicKey() {
        return phonePublicKey;
    }

    /** ECDH secret of the reader's key and the phone's key, or null before the key exchange. */
    public byte[] getSharedSecret() {
        return sharedSecret;
    }

    // ---------------------------------------------------------------- advertising

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            if (inRange && !isConnected()) {
                advertise();
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    private void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (BluetoothLeScanner scanner : scanners()) {
            ShadowBluetoothLeScanner shadow = shadowOf(scanner);
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
                if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    }

    /** Flags, the complete list of 128-bit service UUIDs (the UART service), the local name. */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(ScanRecord.DATA_TYPE_FLAGS);
        out.write(0x06);
        out.write(17);
        out.write(ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE);
        byte[] uuid = ByteBuffer.allocate(16).putLong(SERVICE_UUID.getMostSignificantBits())
                .putLong(SERVICE_UUID.getLeastSignificantBits()).array();
        for (int i = 15; i >= 0; i--) {
            out.write(uuid[i]);
        }
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        out.write(n.length + 1);
        out.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
        out.write(n, 0, n.length);
        return out.toByteArray();
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** The phone's scanners; the adapter behind BluetoothManager and the default one. */
    private Set<BluetoothLeScanner> scanners() {
        Set<BluetoothLeScanner> scanners = new LinkedHashSet<>();
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter[] adapters = {manager == null ? null : manager.getAdapter(), BluetoothAdapter.getDefaultAdapter()};
        for (BluetoothAdapter adapter : adapters) {
            if (adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
                scanners.add(adapter.getBluetoothLeScanner());
            }
        }
        return scanners;
    }

    // ---------------------------------------------------------------- the link

    /** Called by the shadow inside the phone's connectGatt, after the phone's callback is set. */
    private void onNewGattConnection(BluetoothGatt gatt) {
        if (!started || !inRange) {
            // Nobody answers: the connection never comes up.
            return;
        }
        dropLink();
        final Link newLink = new Link(gatt);
        link = newLink;
        outbox.clear();
        cancelInFlight();
        // Connecting takes a moment; the phone's connectGatt has returned by then.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (link == newLink && !newLink.shadow.isClosed()) {
                    newLink.up = true;
                    newLink.shadow.notifyConnection(address);
                }
            }
        }, CONNECT_DELAY_MS);
    }

    private void dropLink() {
        Link l = link;
        if (l != null && l.up) {
            l.lostStatus = 8;
            l.shadow.notifyDisconnection(address);
        }
        linkDown(l);
    }

    private void linkDown(Link l) {
        if (l != null) {
            l.up = false;
        }
        if (l != null && l == link) {
            outbox.clear();
            cancelInFlight();
        }
    }

    /**
     * One GATT connection: the UART service made discoverable on the phone's BluetoothGatt, and
     * a callback put in front of the phone's own. Like the Bluetooth stack, it delivers every
     * callback later on the main looper (never inside the phone's call) and none after close;
     * on the way it lets the reader see each write to RX and each descriptor write.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback phone;
        final BluetoothGattCharacteristic rx;
        final BluetoothGattCharacteristic tx;
        boolean up;
        boolean notifying;
        int lostStatus;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            this.shadow = shadowOf(gatt);
            this.phone = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            rx = new BluetoothGattCharacteristic(RX_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            tx = new BluetoothGattCharacteristic(TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            tx.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
            service.addCharacteristic(tx);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(tx);
            shadow.setRssi(rssi);
            shadow.setGattCallback(this);
        }

        private void deliver(Runnable callback) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!shadow.isClosed()) {
                        callback.run();
                    }
                }
            });
        }

        /** A notification on TX, as the phone receives it. */
        void notifyTx(byte[] message) {
            deliver(() -> {
                tx.setValue(message);
                phone.onCharacteristicChanged(gatt, tx, message);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (lostStatus != 0) {
                    status = lostStatus;
                    lostStatus = 0;
                }
                linkDown(this);
            }
            final int s = status;
            deliver(() -> phone.onConnectionStateChange(g, s, newState));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] written = c.getValue() == null ? null : c.getValue().clone();
            deliver(() -> phone.onCharacteristicWrite(g, c, status));
            if (RX_UUID.equals(c.getUuid()) && written != null) {
                main.post(() -> {
                    if (link == this && up) {
                        onMessage(written);
                    }
                });
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            int answer = status;
            if (CCC_UUID.equals(d.getUuid()) && d.getCharacteristic() == tx) {
                answer = notificationWriteStatus;
                notifying = answer == BluetoothGatt.GATT_SUCCESS
                        && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            final int s = answer;
            deliver(() -> phone.onDescriptorWrite(g, d, s));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> phone.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            deliver(() -> phone.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            deliver(() -> phone.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            deliver(() -> phone.onDescriptorRead(g, d, status, value));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            deliver(() -> phone.onDescriptorRead(g, d, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            deliver(() -> phone.onCharacteristicChanged(g, c, value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            deliver(() -> phone.onCharacteristicChanged(g, c));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            deliver(() -> phone.onReadRemoteRssi(g, value, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            deliver(() -> phone.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            deliver(() -> phone.onPhyUpdate(g, txPhy, rxPhy, status));
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            deliver(() -> phone.onPhyRead(g, txPhy, rxPhy, status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            deliver(() -> phone.onReliableWriteCompleted(g, status));
        }

        @Override
        public void onServiceChanged(BluetoothGatt g) {
            deliver(() -> phone.onServiceChanged(g));
        }
    }

    // ---------------------------------------------------------------- the protocol

    /** One whole message written by the phone to RX. */
    private void onMessage(byte[] m) {
        if (m.length < 3) {
            trace("<- ignored short message " + hex(m));
            return;
        }
        byte type = m[0];
        short seq = (short) ((m[1] & 0xFF) | (m[2] & 0xFF) << 8);
        if (type == P2P_ACCEPTED) {
            trace("<- ack " + seq);
            if (inFlight != null && sequenceOf(inFlight) == seq) {
                cancelInFlight();
                sendNextDataFrame();
            }
            return;
        }
        if (type != P2P_MESSAGE || m.length < 4) {
            trace("<- ignored " + hex(m));
            return;
        }
        byte command = m[3];
        byte[] data = Arrays.copyOfRange(m, 4, m.length);
        receivedCommands.add(command);
        trace("<- command " + hex(new byte[] {command}) + " seq " + seq + " data " + hex(data));
        send(new byte[] {P2P_ACCEPTED, m[1], m[2]});
        switch (command) {
            case 0x10: // GET_SUPPORTED_PROTOCOL_VERSION
                queueDataFrame((byte) 0x80, new byte[] {1, 0});
                break;
            case 0x15: // INITIATE_KEY_EXCHANGE
                queueDataFrame((byte) 0x85, keyPair.getPublic().getEncoded());
                break;
            case 0x16: // CLIENT_KEY_EXCHANGE
                queueDataFrame((byte) 0x86, new byte[] {(byte) (agreeKey(data) ? 0 : 1)});
                break;
            case 0x11: // SESSION_START
                accountNumber = new String(data, StandardCharsets.US_ASCII);
                queueDataFrame((byte) 0x81, new byte[] {(byte) sessionStartResult});
                if (sessionStartResult == 0) {
                    queueDataFrame((byte) 0x84, playerProfile.clone());
                }
                break;
            case 0x17: // SESSION KEEP ALIVE
                queueDataFrame((byte) 0x87, new byte[] {1});
                break;
            case 0x12: // SESSION_END
                queueDataFrame((byte) 0x82, new byte[0]);
                break;
            default: // 0x19 VALIDATE_KEY, 0x41..0x43 card data: the ack is the answer
                break;
        }
    }

    /** Reads the phone's X.509 EC public key and derives the shared secret; false if unreadable. */
    private boolean agreeKey(byte[] encoded) {
        try {
            phonePublicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(phonePublicKey, true);
            sharedSecret = agreement.generateSecret();
            return true;
        } catch (Exception e) {
            trace("client key rejected: " + e);
            phonePublicKey = null;
            sharedSecret = null;
            return false;
        }
    }

    private void queueDataFrame(byte frameType, byte[] data) {
        short seq = nextSequence++;
        byte[] m = new byte[4 + data.length];
        m[0] = P2P_MESSAGE;
        m[1] = (byte) seq;
        m[2] = (byte) (seq >> 8);
        m[3] = frameType;
        System.arraycopy(data, 0, m, 4, data.length);
        outbox.add(m);
        if (inFlight == null) {
            sendNextDataFrame();
        }
    }

    private void sendNextDataFrame() {
        byte[] m = outbox.poll();
        if (m == null) {
            return;
        }
        inFlight = m;
        inFlightTimeout = () -> {
            trace("no ack for data frame seq " + sequenceOf(m));
            inFlight = null;
            inFlightTimeout = null;
            sendNextDataFrame();
        };
        main.postDelayed(inFlightTimeout, DATA_FRAME_ACK_TIMEOUT_MS);
        send(m);
    }

    private void cancelInFlight() {
        if (inFlightTimeout != null) {
            main.removeCallbacks(inFlightTimeout);
        }
        inFlight = null;
        inFlightTimeout = null;
    }

    private void send(byte[] m) {
        Link l = link;
        if (l == null || !l.up) {
            return;
        }
        if (!l.notifying) {
            trace("-> dropped (notifications not enabled) " + hex(m));
            return;
        }
        trace("-> " + hex(m));
        l.notifyTx(m);
    }

    private static short sequenceOf(byte[] m) {
        return (short) ((m[1] & 0xFF) | (m[2] & 0xFF) << 8);
    }

    private void trace(String line) {
        if (trace) {
            System.out.println("reader " + line);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
