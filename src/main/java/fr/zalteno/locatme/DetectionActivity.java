/*
 * Only runs the superclass creation: no layout is set and no behaviour is added.
 */
package fr.zalteno.locatme;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DetectionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
