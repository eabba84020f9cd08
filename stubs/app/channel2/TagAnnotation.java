// Stand-in for firebase-encoders-proto's @Protobuf as ML Kit shades it (not served); only its class literal is used.
package app.channel2;

public @interface TagAnnotation {
}
