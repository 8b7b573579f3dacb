// Stand-in for the IM client library's message: a payload sent into an RTC room by a user.
package io.rong.imlib.model;

import java.util.UUID;

public class Message {
    private final String mUId = UUID.randomUUID().toString();
    private final String mSenderUserId;
    private final String mTargetId;
    private final String mObjectName;
    private final MessageContent mContent;

    /** targetId is the room id; objectName null means the content's class name. */
    public Message(String senderUserId, String targetId, String objectName, MessageContent content) {
        mSenderUserId = senderUserId;
        mTargetId = targetId;
        mObjectName = objectName != null ? objectName : content.getClass().getSimpleName();
        mContent = content;
    }

    public MessageContent getContent() {
        return mContent;
    }

    public String getSenderUserId() {
        return mSenderUserId;
    }

    public String getTargetId() {
        return mTargetId;
    }

    public String getObjectName() {
        return mObjectName;
    }

    public String getUId() {
        return mUId;
    }

    @Override
    public String toString() {
        return "Message{uId=" + mUId + ", sender=" + mSenderUserId + ", target=" + mTargetId + ", objectName=" + mObjectName + "}";
    }
}
