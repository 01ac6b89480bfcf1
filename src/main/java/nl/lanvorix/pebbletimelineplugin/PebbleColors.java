/*
 * Shows a dialog built from the pebble_colors layout. colorSelected turns a tapped view's
 * background into a "#rrggbb" string and stores it in EditActivity's foreground field when isFG is
 * 1, otherwise in its background field.
 */
package nl.lanvorix.pebbletimelineplugin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

public class PebbleColors extends Dialog {

    Context ctx;

    public PebbleColors(Context context)
    {
        super(context);
        ctx = context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutInflater.from(ctx).inflate(R.layout.pebble_colors, null));
    }
    public String getBackgroundColor(View view) {
        int color = Color.BLACK;
        if (view.getBackground() instanceof ColorDrawable) {
            color = ((ColorDrawable) view.getBackground()).getColor();
        }
        // toHexString of an opaque colour gives eight digits, and substring(2) drops the alpha
        // pair. For example, black 0xFF000000 gives "ff000000", which becomes "#000000".
        return "#" + Integer.toHexString(color).substring(2);
    }

    public void colorSelected(View view)
    {
        String color = getBackgroundColor(view);
        Log.i("Color", "Color: "+color);
        if(EditActivity.isFG == 1)
            EditActivity.mForeground = color;
        else
            EditActivity.mBackground = color;
    }
}
