// Stand-in for ML Kit's GmsBarcodeScannerOptions (not served here; R8 name): the barcode formats
// (256 = QR code).
package k1;

public final class a_2 {
    public final int formats;

    public a_2(int formats) {
        this.formats = formats;
    }
}
