/*
 * Full-screen activity that receives a StreamChannel under the "CHANNEL" extra and keeps the
 * screen on while it is open. It hands the same channel back as the activity result when the user
 * leaves. onCreate sets up the window before the layout, binds the views, then applies the
 * channel. Every exit goes through onBackPressed: the toolbar's up arrow, the back key, and
 * onStop. onBackPressed clears the keep-screen-on flag and sets the result that
 * LiveStreamingFragment.onActivityResult reads.
 */
package com.zennolix.fragments.livestreaming;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;

public class FullViewStreaming extends BaseActivity
{
    private TextureView textureView;
    private StreamChannel channel;

    /**
     * Clears the flag before adding it again, so the window ends up with exactly one
     * keep-screen-on request. textureView must already be bound by setGUI.
     */
    private void applyChannel(StreamChannel channel)
    {
        clearKeepScreenOn();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
        {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1)
            {
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1)
            {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
            {
                // Returning true lets the TextureView release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
            {
            }
        });
    }

    /**
     * Clearing a flag on the window can be reached from several exit paths, and a failure here
     * only logs a stack trace.
     */
    private void clearKeepScreenOn()
    {
        try
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The toolbar is made transparent and untitled so it sits over the full-screen video. Its up
     * arrow takes the same onBackPressed path as the back key.
     */
    private void setGUI()
    {
        textureView = (TextureView) findViewById(R.id.textureView);
        ProgressBar mLoadingBar = (ProgressBar) findViewById(R.id.mLoadingBar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Errors are swallowed so that super.onBackPressed still runs and the activity always
        // finishes.
        try
        {
            clearKeepScreenOn();
            setResult(Activity.RESULT_CANCELED, new Intent().putExtra("CHANNEL", channel));
        }
        catch (Exception e)
        {
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both window features must be requested before setContentView, or Android rejects
        // requestWindowFeature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_fullview_streaming);

        // setGUI must come first because applyChannel installs its listener on textureView.
        setGUI();
        channel = getIntent().getParcelableExtra("CHANNEL");
        applyChannel(channel);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Leaving the screen returns the channel to the caller
        onBackPressed();
    }
}
