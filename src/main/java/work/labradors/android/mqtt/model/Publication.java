package work.labradors.android.mqtt.model;

/** A message an app posts for the service to publish. */
public class Publication {
    private final String topic;
    private final String payload;

    public Publication(String topic, String payload) {
        this.topic = topic;
        this.payload = payload;
    }

    public String getTopic() {
        return topic;
    }

    public String getPayload() {
        return payload;
    }
}
