// Stand-in for the WebRTC legacy statistics record: one report with its named values.
package cn.rongcloud.rtc.core;

public class StatsReport {
    public final String id;
    public final String type;
    public final double timestamp;
    public final Value[] values;

    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return "[" + name + ": " + value + "]";
        }
    }

    public StatsReport(String id, String type, double timestamp, Value[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }

    // The values appear as "[name: value]", which the status report parser searches for.
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("id: ").append(id).append(", type: ").append(type)
                .append(", timestamp: ").append(timestamp).append(", values: ");
        for (Value v : values) {
            sb.append(v).append(", ");
        }
        return sb.toString();
    }
}
