/*
 * Hosts one of three fragments, About Us, Feedback or FAQ, picked by the "sel" intent extra, under
 * a toolbar that acts as the action bar and takes the matching title. It also publishes static
 * state: menuWidth, 85 dp in pixels, recomputed on every create, and resumed, which is true only
 * between onResume and onPause.
 */
package com.example.om.pccontroller.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;

import com.example.om.pccontroller.fragments.AboutUsFragment;
import com.example.om.pccontroller.fragments.FaqFragment;
import com.example.om.pccontroller.fragments.FeedbackFragment;
import com.umesh.om.pccontroller.R;

public class SecAct extends AppCompatActivity {
    public static View topView;
    public static int menuWidth;
    public static boolean resumed;

    static{
        // Set to null once when the class loads; nothing here assigns it again.
        topView=null;
    }

    void showFragment(String selected, FragmentManager fragMan,ActionBar actionBar){
        // A null or unknown selection adds no fragment and keeps the default title; replace
        // removes any fragment the container already held, so only one is shown.
        if(selected!=null){
            if(selected.equals("aboutUs")){
                actionBar.setTitle("About Us");
                fragMan.beginTransaction().replace(R.id.secActfragConta,new AboutUsFragment()).commit();
            }else if(selected.equals("feedback")){
                actionBar.setTitle("Feedback");
                fragMan.beginTransaction().replace(R.id.secActfragConta,new FeedbackFragment()).commit();
            }else if(selected.equals("faq")){
                actionBar.setTitle("FAQ");
                fragMan.beginTransaction().replace(R.id.secActfragConta,new FaqFragment()).commit();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sec_act);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String selected=getIntent().getStringExtra("sel");
        ActionBar actionBar=getSupportActionBar();
        DisplayMetrics metrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // At a density of 2.0, 85 dp becomes 170 px.
        menuWidth=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,85,metrics);
        showFragment(selected,getSupportFragmentManager(),actionBar);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed=false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed=true;
    }
}
