// Stand-in for the IM client library's message payload: subclasses give their JSON bytes.
package io.rong.imlib.model;

public abstract class MessageContent {
    public abstract byte[] encode();
}
