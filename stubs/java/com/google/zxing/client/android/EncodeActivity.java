// Stand-in for the barcode screen that receives com.google.zxing.client.android.ENCODE (the app sends
// ENCODE_FORMAT=CODE_128 and ENCODE_DATA): draws the code with zxing core and shows the number.
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetia.card.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class EncodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.encode);
        String data = getIntent().getStringExtra("ENCODE_DATA");
        String format = getIntent().getStringExtra("ENCODE_FORMAT");
        TextView text = (TextView) findViewById(R.id.contents_text_view);
        if (data == null || data.length() == 0) {
            text.setText("无法生成条码");
            return;
        }
        text.setText(data);
        try {
            // Without ENCODE_FORMAT this gives CODE_128, whereas zxing's own EncodeActivity falls
            // back to QR_CODE.
            BarcodeFormat f = format == null ? BarcodeFormat.CODE_128 : BarcodeFormat.valueOf(format);
            int width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
            BitMatrix m = new MultiFormatWriter().encode(data, f, width, width / 3);
            int w = m.getWidth(), h = m.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            ((ImageView) findViewById(R.id.image_view)).setImageBitmap(bitmap);
        } catch (WriterException | IllegalArgumentException e) {
            text.setText("无法生成条码: " + data);
        }
    }
}
