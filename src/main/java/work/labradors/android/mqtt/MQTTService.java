/*
 * Bridges EventBus and an MQTT broker through the Paho Android client. onStartCommand registers
 * the service with EventBus, and an Information event then builds the client and its options,
 * connects, and subscribes to every topic in the event's array at QoS 1. Arriving messages are
 * wrapped in EmqMessage and posted back on EventBus, while Publication events are published
 * through the same client. The client, options and topic array live in fields shared by the event
 * handlers and the callback, so onInformation has to run before a Publication can be sent.
 */
package work.labradors.android.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import work.labradors.android.mqtt.model.EmqMessage;
import work.labradors.android.mqtt.model.Information;
import work.labradors.android.mqtt.model.Publication;

public class MQTTService extends Service {
    public static final String TAG = MQTTService.class.getSimpleName();

    private MqttAndroidClient client;
    private MqttConnectOptions conOpt;
    private String[] lwtTopic;

    /**
     * Because the subscription is sticky, the latest Information posted before registration is
     * delivered as soon as onStartCommand registers. Each later Information builds a new client
     * that replaces the old one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onInformation(Information connection) {
        Log.e(TAG, "接收到消息...");
        if (client != null) {
            // The last client stops listening, so no message is posted twice.
            client.unregisterResources();
        }
        client = new MqttAndroidClient(this, connection.getServerURI(), connection.getClientId());
        client.setCallback(mqttCallback);
        lwtTopic = connection.getLwtTopic();

        // The options are kept in a field because connectionLost reconnects with the same object.
        conOpt = new MqttConnectOptions();
        // 清除缓存
        conOpt.setCleanSession(true);
        // 设置超时时间，单位：秒
        conOpt.setConnectionTimeout(connection.getTimeout());
        // 心跳包发送间隔，单位：秒
        conOpt.setKeepAliveInterval(connection.getKeepAlive());
        // 用户名
        conOpt.setUserName(connection.getUsername());
        // 密码
        conOpt.setPassword(connection.getPassword().toCharArray());
        // 断开后，是否自动连接
        conOpt.setAutomaticReconnect(true);

        if (!client.isConnected()) {
            try {
                // Connecting is asynchronous, so the topics are subscribed only in onSuccess, once
                // the session exists. A failed connect is only logged, and nothing is subscribed.
                client.connect(conOpt, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.i(TAG, "connect success ");
                        try {
                            for (String topic : connection.getLwtTopic()) {
                                client.subscribe(topic, 1);
                            }
                        } catch (MqttException e) {
                            e.printStackTrace();
                            Log.e(TAG, "catch a exception 2", e);
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e(TAG, "catch a exception 3", exception);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            // For a client that is already connected, the topics are subscribed straight away,
            // each at QoS 1. A failure on one topic is printed, and the loop goes on to the next.
            for (String topic : connection.getLwtTopic()) {
                try {
                    client.subscribe(topic, 1);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * connectComplete runs on the first connect and on automatic reconnects. Only reconnects
     * subscribe here, because onSuccess already covers the first connect.
     */
    private MqttCallback mqttCallback = new MqttCallbackExtended() {

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // A clean session drops the subscriptions, so each reconnect makes them again.
            if (reconnect) {
                for (String topic : lwtTopic) {
                    try {
                        client.subscribe(topic, 1);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            //连接丢失后，一般在这里面进行重连
            try {
                // Reconnects with the stored conOpt, so the settings from the last Information
                // still apply.
                client.connect(conOpt);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message){
            // The payload is decoded with the platform default charset, and only for the log line.
            // Subscribers get the topic and the raw MqttMessage in EmqMessage.
            String msg = new String(message.getPayload());
            EmqMessage emqMessage = new EmqMessage();
            emqMessage.setTopic(topic);
            emqMessage.setMqttMessage(message);
            EventBus.getDefault().post(emqMessage);
            Log.i(TAG, "receive a message :" + msg);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            //publish后会执行到这里
            Log.d(TAG, "发送完成: " + token.toString());
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublishMessage(Publication message) {
        try {
            // The payload string becomes bytes in the platform default charset, and MqttMessage's
            // default QoS and retain flag are used. This line needs client to have been set by
            // onInformation.
            client.publish(message.getTopic(), new MqttMessage(message.getPayload().getBytes()));
        } catch (MqttException e) {
            e.printStackTrace();
            Log.i(TAG, "catch a exception: " + e);
        }
    }

    @Override
    public void onDestroy() {
        // Resources are released and the client disconnected before the service leaves EventBus.
        // After unregistering, no more Information or Publication events reach this destroyed
        // instance.
        try {
            if (client != null) {
                client.unregisterResources();
                client.disconnect();
            }
        } catch (MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "catch a exception", e);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on every startService call. The check stops a second registration,
        // which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Log.e(TAG, "启动services...");
        return super.onStartCommand(intent, flags, startId);
    }
}
