package cn.rongcloud.rtc.engine;

/**
 * A null-safe view of a message payload: one argument is the object itself, several are an
 * Object[].
 */
public class MsgObjectWraper {
    private final Object mData;

    public MsgObjectWraper(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }

    public Object getData(int index) {
        // An index out of range gives null, not an exception. A single payload answers only index
        // 0.
        if (mData instanceof Object[]) {
            Object[] array = (Object[]) mData;
            return index >= 0 && index < array.length ? array[index] : null;
        }
        return index == 0 ? mData : null;
    }
}
