// Stand-in for the decoder of the app's hidden strings. The hidden text is not decoded here:
// decode hands its text on unchanged (see the README's list of stand-ins).
package unnamed;

public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(String text) {
        return text;
    }
}
