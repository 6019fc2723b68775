/*
 * Shows an image file named in the intent with a caption box, and returns the path and caption
 * when saved.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.obvalin.R;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

/**
 * Shows a picked image and takes its caption, required when "required" is set. Saving returns
 * "image" and "captions"; back returns nothing.
 */
public class EditImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);
        final String image = getIntent().getStringExtra("image");
        final boolean required = getIntent().getBooleanExtra("required", false);
        ((ImageView) findViewById(R.id.imgImage)).setImageBitmap(BitmapFactory.decodeFile(image));
        final EditText etCaption = findViewById(R.id.etCaption);
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no data.
                finish();
            }
        });
        findViewById(R.id.rlSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a caption of only spaces counts as empty when one is required.
                String caption = Utils.get(etCaption).trim();
                if (required && caption.isEmpty()) {
                    Utils.setErrorOn(etCaption, getString(R.string.required));
                    return;
                }
                // The path goes back unchanged; an optional caption left empty returns an empty
                // string.
                setResult(RESULT_OK, new Intent().putExtra("image", image).putExtra("captions", caption));
                finish();
            }
        });
    }
}
