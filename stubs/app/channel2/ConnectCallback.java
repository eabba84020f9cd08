// Stand-in for firebase-encoders-proto's @Protobuf annotation (not served here); only its class literal is used.
package app.channel2;

public @interface ConnectCallback {
}
