package work.labradors.android.mqtt.model;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/** What the service posts for each message that arrives on a subscribed topic. */
public class EmqMessage {
    private String topic;
    private MqttMessage mqttMessage;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public MqttMessage getMqttMessage() {
        return mqttMessage;
    }

    public void setMqttMessage(MqttMessage mqttMessage) {
        this.mqttMessage = mqttMessage;
    }
}
