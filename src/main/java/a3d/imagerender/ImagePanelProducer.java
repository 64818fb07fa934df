package a3d.imagerender;

import java.awt.Dimension;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/**
 * Holds a single consumer: each addConsumer call replaces the previous one.
 */
public class ImagePanelProducer
implements ImageProducer {

    ColorModel m_colorModel;

    ImageConsumer m_ic;
    Dimension   size;

    /**
     *  Creates an <code>ImagePanelProducer</code> for the specified <code>Dimension</code> with a specified <code>ColorModel</code>.
     * @param d specified <code>Dimension</code>
     * @param colorModel
     */
    public ImagePanelProducer( Dimension d, ColorModel colorModel ) {
        size = d;
        m_colorModel = colorModel;
    }


    public ImagePanelProducer( Dimension d )  {
        // 24-bit packed RGB with no alpha mask, so each pixel is read as 0xRRGGBB.
        this( d , new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF) );
    }

    /**
     *  Terminates the production of an image currently in progress.
     * @param caller the image consumer to remove
     */
    public void removeConsumer( ImageConsumer caller ) {
    }

    /**
     * Determines if the specified <code>ImageConsumer</code> is currently registered with this producer.
     * @param caller the <code>ImageConsumer</code> to test
     * @return <code>true</code>
     */
    public boolean isConsumer( ImageConsumer caller ) {
        // Reports every caller as registered, whatever was passed.
        return true;
    }

    /**
     *  Return the <code>ImageConsumer</code> associated with this production.
     *  @return The <code>m_ic</code> field
     */
    public ImageConsumer getIC() {
        return m_ic;
    }

    /**
     * Associates the specified <code>colorModel</code> with this production.
     * @param colorModel to associate with this production
     */
    public void setCM(ColorModel colorModel) {
        m_colorModel = colorModel;
    }


    /**
     * Adds the specified <code>ImageConsumer</code> as a consumer of this production,
     * Sets various flags and the <code>ColorModel</code> for the <code>ImageConsumer</code>.
     * @param ic the specified <code>ImageConsumer</code>
     */
    public void addConsumer(ImageConsumer ic) {
        m_ic = ic;
        // The color model and dimensions are set here, before any setPixels call sends data.
        m_ic.setColorModel(m_colorModel);
        m_ic.setDimensions(size.width, size.height);
        m_ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT|ImageConsumer.SINGLEPASS|ImageConsumer.COMPLETESCANLINES);
    }


    /**
     *  Do Nothing
     */
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
    }

    /**
     * Sends the Image (requested or not) to the <code>ImageConsumer</code>.
     * @param pixels pixels to send
     */
    public void setPixels( int[] pixels ) {
        try {
            // Sends the whole frame in one call with offset 0 and scansize = width, so pixels must
            // hold at least width*height values in row-major order. If no consumer was added, the
            // NullPointerException is caught and the frame is dropped.
            m_ic.setPixels( 0, 0, size.width, size.height, m_colorModel, pixels, 0, size.width );
            // Marks one frame as finished; the next setPixels call sends a new full frame.
            m_ic.imageComplete( ImageConsumer.SINGLEFRAMEDONE );

        } catch (Exception e){
            // errors from the consumer are ignored
        }
    }


    /**
     * Registers the specified <code>ImageConsumer</code> as a consumer of the <code>ImageProducer</code>, and begin delivering
     * image data to the <code>ImageConsumer</code>.
     * @param ic the specified <code>ImageConsumer</code> to register
     */
    public void startProduction( ImageConsumer ic ) {
        // Only registers the consumer; pixels arrive later, through setPixels.
        addConsumer(ic);
    }



}
