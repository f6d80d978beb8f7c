/*
 * Runs MQTTService under Robolectric against an in-process Moquette broker on a free local port.
 * setUp starts the broker and a Paho peer client, retains a message on t/1, routes binding to
 * Paho's MqttService, and registers the test on EventBus. Each received EmqMessage is recorded as
 * a "topic payload" string. Each test posts sticky Information through start, creates the service,
 * and polls with await until the expected strings appear. tearDown destroys any remaining service,
 * clears sticky events and stops the broker.
 */
package work.labradors.android.mqtt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import work.labradors.android.mqtt.model.EmqMessage;
import work.labradors.android.mqtt.model.Information;
import work.labradors.android.mqtt.model.Publication;

@RunWith(RobolectricTestRunner.class)
public class MQTTServiceTest {
    /**
     * A concurrent list lets the await loop read while entries are added from whatever thread
     * posts the event.
     */
    private final List<String> arrived = new CopyOnWriteArrayList<>();
    private int port;
    private Server broker;
    private MqttClient peer;
    private ServiceController<MQTTService> service;

    @Before
    public void setUp() throws Exception {
        port = freePort();
        startBroker();
        // Retained at QoS 1, so the service gets it whenever it subscribes later; "t/1 one"
        // arriving shows the connection and subscription are up.
        peer.publish("t/1", "one".getBytes(), 1, true);
        // As Android binds MqttAndroidClient to Paho's service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(new Intent()));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Null when stoppingAConnectedServiceLeavesEventBus has already destroyed the service.
        if (service != null) {
            service.destroy();
        }
        EventBus.getDefault().unregister(this);
        // The default EventBus outlives each test, so the sticky Information must go or the next
        // service would read stale settings.
        EventBus.getDefault().removeAllStickyEvents();
        broker.stopServer();
    }

    @Subscribe
    public void onEmqMessage(EmqMessage message) {
        // Topic t/1 with payload bytes "one" gives "t/1 one".
        arrived.add(message.getTopic() + " " + new String(message.getMqttMessage().getPayload()));
    }

    @Test
    public void subscribesToEachTopicAndPublishes() throws Exception {
        peer.publish("t/2", "two".getBytes(), 1, true);
        // t/other is not among the Information topics, so this retained message must never be
        // recorded.
        peer.publish("t/other", "no".getBytes(), 1, true);
        start(port);
        // A second start command on the started service; the awaits below still expect the same
        // messages.
        service.startCommand(0, 2);
        await(() -> arrived.contains("t/1 one") && arrived.contains("t/2 two"));

        // The service also subscribes to t/2, so its own publication returns as "t/2 sent".
        EventBus.getDefault().post(new Publication("t/2", "sent"));
        await(() -> arrived.contains("t/2 sent"));
        assertFalse(arrived.contains("t/other no"));
    }

    @Test
    public void connectsAndSubscribesAgainAfterTheBrokerRestarts() throws Exception {
        start(port);
        await(() -> !arrived.isEmpty());
        broker.stopServer();
        startBroker();
        // Published after the restart, so it is recorded only if the service reconnected and
        // subscribed again.
        peer.publish("t/2", "back".getBytes(), 1, true);
        await(() -> arrived.contains("t/2 back"));
    }

    @Test
    public void stoppingAConnectedServiceLeavesEventBus() throws Exception {
        start(port);
        await(() -> !arrived.isEmpty());
        service.destroy();
        assertFalse(EventBus.getDefault().isRegistered(service.get()));
        service = null;
    }

    @Test
    public void aFailedConnectIsHarmlessAndANewInformationConnects() throws Exception {
        // No broker listens on a fresh free port, so this connect fails before the real
        // Information is posted.
        start(freePort());
        EventBus.getDefault().postSticky(information(port));
        await(() -> arrived.contains("t/1 one"));
    }

    private void start(int brokerPort) {
        EventBus.getDefault().postSticky(information(brokerPort));
        // Flags 0 and start id 1.
        service = Robolectric.buildService(MQTTService.class).create().startCommand(0, 1);
    }

    private static Information information(int brokerPort) {
        return new Information("tcp://127.0.0.1:" + brokerPort, "service", 5, 60, "user", "secret",
                "t/1", "t/2");
    }

    private void startBroker() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        // Broker state lives only in memory.
        properties.setProperty("persistence_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties));
        // A null persistence means the peer keeps no client state on disk.
        peer = new MqttClient("tcp://127.0.0.1:" + port, "peer", null);
        peer.connect();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 lets the system choose an unused port; the socket closes on leaving the try
            // so the broker can bind it.
            return socket.getLocalPort();
        }
    }

    /** Idles the main looper, where Paho answers. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Twenty-second deadline for the condition.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Callbacks posted to the main looper run only when it is idled, so without this
            // nothing would be recorded.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
