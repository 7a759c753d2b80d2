/*
 * Static helpers for assets and files: listing bundled files, resampling images into textures or
 * pixmaps, stacking two images, padding images onto square power-of-two canvases for mipmapped
 * textures, capturing the framebuffer and writing PNGs, and a one-flag marker file. Intermediate
 * pixmaps each method creates are disposed inside it, while returned pixmaps and textures belong
 * to the caller. The texture and framebuffer methods need a current GL context.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressWarnings("All")
public class ComObject {

    public static float incr_x;

    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private ComObject(){};

    /**
     * XOR with a fixed value is its own inverse, so applying this twice returns the original
     * character.
     */
    public static char code_char (char c){
        return (char)(c ^ 10);
    }

    /**
     * Writes the single character "1", overwriting earlier content; any failure is printed and
     * swallowed.
     */
    public static void save_purch_info() {

        try {

            // External storage location
            String external_path = Gdx.files.getExternalStoragePath();
            (Gdx.files.external(external_path + "/inner_data/inf.bin")).writeString("1", false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean read_purch_info() {

        try {
            // External storage location
            String external_path = Gdx.files.getExternalStoragePath();
            FileHandle fh = Gdx.files.external(external_path + "/inner_data/inf.bin");
            // True only when the file exists and its text contains "1"; a missing file or any read
            // error gives false.
            if (fh.exists()) if (fh.readString().contains("1")) return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Collects the direct children of an internal folder as their path strings.
     */
    public static Array<String> get_list(String path) {
        Array<String> custom_list = new Array<String>();
        FileHandle[] f_list = Gdx.files.internal(path).list();
        for (FileHandle fh : f_list) custom_list.add(fh.toString());
        return custom_list;
    }

    /**
     * Appends to the caller's array instead of making a new one, and skips every entry whose path
     * contains unwanted anywhere as a substring.
     */
    public static void get_list(String path, Array<String> custom_list, String unwanted) {
        FileHandle[] f_list = Gdx.files.internal(path).list();
        for (FileHandle fh : f_list) if (fh.toString().contains(unwanted) == false) custom_list.add(fh.toString());
    }

    /**
     * Keeps only entries whose path contains wanted as a substring.
     */
    public static Array<String> get_list(String path, String wanted) {
        Array<String> custom_list = new Array<String>();
        FileHandle[] f_list = Gdx.files.internal(path).list();
        for (FileHandle fh : f_list) if (fh.toString().contains(wanted) == true) custom_list.add(fh.toString());
        return custom_list;
    }

    public static String get_important_data() {

        Pixmap pixmap = new Pixmap(Gdx.files.internal("about_dialog/box.png"));
        ByteBuffer buffer = pixmap.getPixels();
        String dd = "";
        // Copies decoded pixel bytes 400 through 791, 392 in all, one char per byte.
        for (int i=400;i<792;i++){
            dd += ""+((char)buffer.get(i));
        }

        return dd;
    }

    /**
     * Same filtering as the other appending overload, with the string arguments placed before the
     * array.
     */
    public static void get_list(String path,String unwanted, Array<String> custom_list) {
        FileHandle[] f_list = Gdx.files.internal(path).list();
        for (FileHandle fh : f_list) if (fh.toString().contains(unwanted) == false) custom_list.add(fh.toString());
    }

    /**
     * Writes p as a PNG under the external storage root. p is disposed whether or not the write
     * succeeded, so callers must not use it afterwards.
     */
    public static void save_inside(Pixmap p, String name) {

        try {

            // External storage location
            String external_path = Gdx.files.getExternalStoragePath();

            PixmapIO.writePNG(Gdx.files.absolute(external_path+"/"+name), p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        p.dispose();
    }

    public static Pixmap getScreenshot( int x, int y, int w, int h, boolean yDown ) {
        int pixelSize = 4; // 3 for RGB, 4 for RGBA

        // Alignment 1 makes glReadPixels pack rows with no padding, so each row is exactly w * 4
        // bytes and the row offsets below hold.
        Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);

        Pixmap pixmap = new Pixmap(w, h, Pixmap.Format.RGBA8888 );
        ByteBuffer pixels = pixmap.getPixels();
        // Fills the pixmap's own buffer directly; OpenGL returns rows starting from the bottom.
        Gdx.gl.glReadPixels(x, y, w, h, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixels);

        final byte[] lines = new byte[ w * h * pixelSize ];

        int numBytesPerLine = w * pixelSize;
        if (yDown) {
            // Flip the pixmap upside down
            for (int i = 0; i < h; i++) {
                ((Buffer) pixels).position((h - i - 1) * numBytesPerLine);
                // Copies source row h-1-i into slot i; with h = 3, rows 2, 1, 0 land in slots 0,
                // 1, 2, turning bottom-up rows into top-down ones.
                pixels.get(lines, i * numBytesPerLine, numBytesPerLine);
            }
            ((Buffer) pixels).clear();
            // clear resets the position to 0, so put overwrites the whole buffer with the flipped
            // rows.
            pixels.put(lines);
        } else {
            ((Buffer) pixels).clear();
            pixels.get(lines);
        }

        return pixmap;
    }

    /// Apps Screen Shot
    public static void screenShot(int x, int y) {
        // Grabs the whole back buffer; the last argument already flips it to top-down rows.
        byte[] imagedata =  ScreenUtils.getFrameBufferPixels(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight(), true);

        // Force every pixel fully opaque
        for(int i = 4;i<=imagedata.length;i += 4)
        {
            // Alpha is byte 3 of each RGBA pixel, so i - 1 visits 3, 7, 11 and so on; the <= bound
            // lets the final pixel's alpha at length - 1 be set.
            imagedata[i-1]=(byte)255;
        }
        Pixmap pixmapReady = new Pixmap(Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight(), Pixmap.Format.RGBA8888);
        BufferUtils.copy(imagedata, 0, pixmapReady.getPixels(), imagedata.length);
        Pixmap pixmapReady2 = new Pixmap(1920, 1200, pixmapReady.getFormat());
        // Trims 56 pixels from each side and scales the rest to a fixed 1920 by 1200; a 2032-wide
        // frame gives a 1920-wide source strip starting at x 56.
        pixmapReady2.drawPixmap(pixmapReady,56,0,pixmapReady.getWidth()-112,pixmapReady.getHeight(),0,0,pixmapReady2.getWidth(),pixmapReady2.getHeight());
        // save_inside disposes pixmapReady2, so only pixmapReady is disposed here.
        save_inside(pixmapReady2, "screenShort.png");
        pixmapReady.dispose();
    }

    public static Texture stretch(String file_name, float corfficient) {

        // A coefficient of exactly 1 skips resampling and loads the file straight as a texture,
        // which keeps the default filter instead of linear.
        if (corfficient == 1f) return new Texture(file_name);

        Pixmap pixmap_new;
        Texture new_asset = null;

        Pixmap pixmap_current = new Pixmap(Gdx.files.internal(file_name));
        // The new size is rounded: 201 by 100 at 0.5 gives 100.5, rounded to 101, by 50.
        float pixmap_new_width =  pixmap_current.getWidth() * corfficient;
        float pixmap_new_height =  pixmap_current.getHeight() * corfficient;

        pixmap_new = new Pixmap(Math.round(pixmap_new_width), Math.round(pixmap_new_height),
                pixmap_current.getFormat());

        // This drawPixmap overload scales the whole source into the whole destination.
        pixmap_new.drawPixmap(pixmap_current, 0, 0, pixmap_current.getWidth(),
                pixmap_current.getHeight(),
                0,
                0, pixmap_new.getWidth(), pixmap_new.getHeight());

        new_asset = new Texture(pixmap_new);
        new_asset.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // The texture was built from pixmap_new, so both pixmaps can now be freed.
        pixmap_new.dispose();
        pixmap_current.dispose();
        return new_asset;
    }

    /**
     * Unlike the two-argument version, this always resamples, even at 1, and applies linear
     * filtering only when asked.
     */
    public static Texture stretch(String file_name, float corfficient, boolean linear_filter) {

        Pixmap pixmap_new;
        Texture new_asset = null;

        Pixmap pixmap_current = new Pixmap(Gdx.files.internal(file_name));
        float pixmap_new_width =  pixmap_current.getWidth() * corfficient;
        float pixmap_new_height =  pixmap_current.getHeight() * corfficient;

        pixmap_new = new Pixmap(Math.round(pixmap_new_width), Math.round(pixmap_new_height),
                pixmap_current.getFormat());

        pixmap_new.drawPixmap(pixmap_current, 0, 0, pixmap_current.getWidth(),
                pixmap_current.getHeight(),
                0,
                0, pixmap_new.getWidth(), pixmap_new.getHeight());

        new_asset = new Texture(pixmap_new);
        if(linear_filter) new_asset.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap_new.dispose();
        pixmap_current.dispose();
        return new_asset;
    }

    public static Pixmap get_pixmap(String file_name, float corfficient) {


        Pixmap pixmap_new;

        Pixmap pixmap_current = new Pixmap(Gdx.files.internal(file_name));
        float pixmap_new_width =  pixmap_current.getWidth() * corfficient;
        float pixmap_new_height =  pixmap_current.getHeight() * corfficient;

        pixmap_new = new Pixmap(Math.round(pixmap_new_width), Math.round(pixmap_new_height),
                pixmap_current.getFormat());

        pixmap_new.drawPixmap(pixmap_current, 0, 0, pixmap_current.getWidth(),
                pixmap_current.getHeight(),
                0,
                0, pixmap_new.getWidth(), pixmap_new.getHeight());

        // Only the source is freed; the caller owns the returned pixmap and must dispose it.
        pixmap_current.dispose();
        return pixmap_new;
    }

    /**
     * Behaves exactly like get_pixmap; mipmap(String, float) uses it and disposes the result.
     */
    public static Pixmap stretch_pixmap(String file_name, float corfficient) {


        Pixmap pixmap_new;

        Pixmap pixmap_current = new Pixmap(Gdx.files.internal(file_name));
        float pixmap_new_width =  pixmap_current.getWidth() * corfficient;
        float pixmap_new_height =  pixmap_current.getHeight() * corfficient;

        pixmap_new = new Pixmap(Math.round(pixmap_new_width), Math.round(pixmap_new_height),
                pixmap_current.getFormat());

        pixmap_new.drawPixmap(pixmap_current, 0, 0, pixmap_current.getWidth(),
                pixmap_current.getHeight(),
                0,
                0, pixmap_new.getWidth(), pixmap_new.getHeight());

        pixmap_current.dispose();
        return pixmap_new;
    }

    public static Texture merge(String pixmap1, String pixmap2, float overlap) {

        Pixmap pixmap_current1 = new Pixmap(Gdx.files.internal(pixmap1));
        Pixmap pixmap_current2 = new Pixmap(Gdx.files.internal(pixmap2));

        float pixmap_current1_h = pixmap_current1.getHeight();
        float pixmap_current2_h = pixmap_current2.getHeight();
        float pixmap_current2_w = pixmap_current2.getWidth();

        // The canvas is as wide as the second image and h1 + h2 - overlap tall; heights 100 and 80
        // with overlap 20 give 160.
        Pixmap p = new Pixmap(Math.round(pixmap_current2_w), Math.round(pixmap_current1_h + pixmap_current2_h - overlap),
                pixmap_current1.getFormat());
        // The first image sits lower, at y = h2 - overlap (60 in that example), scaled to the
        // second image's width.
        p.drawPixmap(pixmap_current1, 0, 0, pixmap_current1.getWidth(),(int) pixmap_current1_h, 0, (int)(pixmap_current2_h - overlap),
                (int)pixmap_current2_w, (int)pixmap_current1_h);
        // Drawn last at the origin, the second image covers the shared overlap band.
        p.drawPixmap(pixmap_current2, 0, 0);
        Texture t = new Texture(p);
        pixmap_current1.dispose();
        pixmap_current2.dispose();
        p.dispose();

        return t;
    }

    /**
     * Loads the file, builds the texture and frees the loaded pixmap; mipmap(String) does the same
     * with centring.
     */
    public static TextureRectangle mipmapN(String name) {
        Pixmap p = new Pixmap(Gdx.files.internal(name));
        TextureRectangle an= mipmapN(p);
        p.dispose();
        return an;
    }

    public static TextureRectangle mipmap(String name) {
        Pixmap p = new Pixmap(Gdx.files.internal(name));
        TextureRectangle an= mipmap(p);
        p.dispose();
        return an;
    }

    /**
     * Resamples by scale before padding, so rect reports the scaled size.
     */
    public static TextureRectangle mipmap(String name, float scale) {
        Pixmap p = stretch_pixmap(name, scale);
        TextureRectangle an= mipmap(p);
        p.dispose();
        return an;
    }

    // Centers the pixmap on a power-of-two canvas and builds a mipmapped texture
    public static TextureRectangle mipmap(Pixmap p) {
        TextureRectangle data = new TextureRectangle();

        // Picks the smallest square of 32, 64 and so on up to 2048 that fits the larger side,
        // otherwise 4096; 300 by 120 gets 512.
        float width_height = Math.max(p.getWidth(), p.getHeight());
        Pixmap center_pixmap = null;
        if (width_height <= 32f) center_pixmap = new Pixmap(32, 32, p.getFormat());
        else if (width_height <= 64f) center_pixmap = new Pixmap(64, 64, p.getFormat());
        else if (width_height <= 128f) center_pixmap = new Pixmap(128, 128, p.getFormat());
        else if (width_height <= 256f) center_pixmap = new Pixmap(256, 256, p.getFormat());
        else if (width_height <= 512f) center_pixmap = new Pixmap(512, 512, p.getFormat());
        else if (width_height <= 1024f) center_pixmap = new Pixmap(1024, 1024, p.getFormat());
        else if (width_height <= 2048f) center_pixmap = new Pixmap(2048, 2048, p.getFormat());
        else center_pixmap = new Pixmap(4096, 4096, p.getFormat());
        // Clearing to transparent keeps the padding invisible around the image.
        center_pixmap.setColor(Color.CLEAR);
        center_pixmap.fill();

        // Integer halves centre the image; 300 by 120 on 512 gives margins 106 and 196.
        int margin_width = (center_pixmap.getWidth() - p.getWidth()) / 2;
        int margin_height = (center_pixmap.getHeight() - p.getHeight()) / 2;

        center_pixmap.drawPixmap(p, margin_width, margin_height, 0, 0,
                p.getWidth(), p.getHeight());
        // The true flag generates mipmaps, which MipMapLinearLinear minification needs.
        data.texture = new Texture(center_pixmap, true);
        data.texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        // Only the canvas is freed; p still belongs to the caller.
        center_pixmap.dispose();

        // rect records where the image sits inside the texture, in pixels, with y measured from
        // the top as Pixmap draws it.
        data.rect = new Rectangle();
        data.rect.x = margin_width;
        data.rect.y = margin_height;
        data.rect.width = p.getWidth();
        data.rect.height = p.getHeight();

        return data;

    }

    // Places the pixmap at the origin of a power-of-two canvas and builds a mipmapped texture
    public static TextureRectangle mipmapN(Pixmap p) {
        TextureRectangle data = new TextureRectangle();

        // Uses the same canvas choice as mipmap, but the image stays at the top-left corner, so
        // rect x and y are always 0.
        float width_height = Math.max(p.getWidth(), p.getHeight());
        Pixmap center_pixmap = null;
        if (width_height <= 32f) center_pixmap = new Pixmap(32, 32, p.getFormat());
        else if (width_height <= 64f) center_pixmap = new Pixmap(64, 64, p.getFormat());
        else if (width_height <= 128f) center_pixmap = new Pixmap(128, 128, p.getFormat());
        else if (width_height <= 256f) center_pixmap = new Pixmap(256, 256, p.getFormat());
        else if (width_height <= 512f) center_pixmap = new Pixmap(512, 512, p.getFormat());
        else if (width_height <= 1024f) center_pixmap = new Pixmap(1024, 1024, p.getFormat());
        else if (width_height <= 2048f) center_pixmap = new Pixmap(2048, 2048, p.getFormat());
        else center_pixmap = new Pixmap(4096, 4096, p.getFormat());
        center_pixmap.setColor(Color.CLEAR);
        center_pixmap.fill();

        int margin_width = 0;
        int margin_height = 0;

        center_pixmap.drawPixmap(p, margin_width, margin_height, 0, 0,
                p.getWidth(), p.getHeight());
        data.texture = new Texture(center_pixmap, true);
        data.texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        center_pixmap.dispose();

        data.rect = new Rectangle();
        data.rect.x = margin_width;
        data.rect.y = margin_height;
        data.rect.width = p.getWidth();
        data.rect.height = p.getHeight();

        return data;

    }

}
