package valdanix.com.jefferyye.media;

public interface TakePictureInterface {
    /** the JPEG bytes of the picture */
    void onPictureTaken(byte[] data);
}
