/*
 * Resource whose payload is a BitmapImage decoded from the stream handed to readFrom, which also
 * closes that stream; reset drops the image, so getData returns null until the next read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class DataResource extends Resource {

    private BitmapImage data;

    public DataResource(String name) {
        super(name);
    }

    public BitmapImage getData() {
        return data;
    }

    @Override
    public void reset() {
        data = null;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void readFrom(DataInputStream stream) throws IOException {
        data = BitmapImage.decodeStream(stream);
        stream.close();
    }
}
