// Stand-in for Play services Tasks' OnSuccessListener (not served here; the name the app's merged
// ChannelHandler implements): forward(result) receives a task's result.
package app.channel;

public interface MethodForwardTarget {
    void forward(Object message);
}
