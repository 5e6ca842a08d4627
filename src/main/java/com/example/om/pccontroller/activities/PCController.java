/*
 * Turns the screen into a trackpad and keyboard for a remote computer, sending every action as a
 * short text command through a CommandSender built from the "ip" intent extra. Finger drags become
 * relative pointer moves scaled by the saved sensitivity, and taps and long presses become clicks
 * through the gesture detector. The side buttons send clicks and scroll steps. The no-connection
 * notice is handed to the sender and hidden again before most commands. A long press on the GUI
 * button opens GuiMode for the same address.
 */
package com.example.om.pccontroller.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.om.pccontroller.NetFirewall.CommandSender;
import com.umesh.om.pccontroller.R;

public class PCController extends Activity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    CommandSender commandSender;
    String ipAddress;
    boolean enabled;
    String lastCommand;
    TextView noConnectionText;

    GestureDetectorCompat gestureDetector;

    /**
     * Multiplier for drag distances; it stays 1 unless the "sense" preference exists.
     */
    int sensitivity;
    final int baseScale;
    SharedPreferences prefs;
    View rootView;


    public PCController() {
        this.enabled = false;
        this.lastCommand = "";
        this.ipAddress = "";
        this.sensitivity = 1;
        this.baseScale = 1;
    }

    /**
     * Any exception thrown by the default back handling is ignored.
     */
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
        }
    }

    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        this.rootView = getLayoutInflater().inflate(R.layout.pccontroller, null);
        setContentView(this.rootView);
        this.noConnectionText = (TextView) findViewById(R.id.noCon);
        // FLAG_FULLSCREEN hides the status bar for the whole window; onResume adds the view-level
        // flags as well.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The help dialog appears on every start until "pccontroller" is stored; only the key's
        // presence is checked.
        if (!ChooseTask.preferences.contains("pccontroller")) {
            View container = getLayoutInflater().inflate(R.layout.helper, null);
            ((TextView) container.findViewById(R.id.help)).setText(R.string.pad_help);
            new AlertDialog.Builder(this).setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setNeutralButton("Don't show again!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ChooseTask.preferences.edit().putString("pccontroller", "never").commit();
                }
            }).setView(container).show();
        }
        // Shares the app-wide preferences into which Helper's Settings screen writes "sense".
        this.prefs = ChooseTask.preferences;
        if (this.prefs.contains("sense")) {
            // Read only when present, so an unsaved setting keeps the default of 1.
            this.sensitivity = this.prefs.getInt("sense", 1);
        }
        this.gestureDetector = new GestureDetectorCompat(this, this);
        try {
            getActionBar().hide();
        } catch (Exception e) {
        }
        this.ipAddress = getIntent().getStringExtra("ip");
        // Unlike in GuiMode, the sender is given noConnectionText, the view that the handlers
        // below hide before they send.
        this.commandSender = new CommandSender(this.ipAddress, new Handler(), "", this.noConnectionText);
        FrameLayout trackpad = (FrameLayout) findViewById(R.id.listener);
        FrameLayout leftClick = (FrameLayout) findViewById(R.id.Left);
        FrameLayout rightClick = (FrameLayout) findViewById(R.id.Right);
        FrameLayout playPause=(FrameLayout) findViewById(R.id.Play);
        FrameLayout scrollUp=(FrameLayout) findViewById(R.id.up);
        FrameLayout scrolldown=(FrameLayout) findViewById(R.id.down);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        rightClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noConnectionText.setVisibility(View.GONE);
                // The same "mpress4096" that a second finger on the pad sends in onTouchEvent.
                commandSender.send("mpress4096");
            }
        });
        leftClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noConnectionText.setVisibility(View.GONE);
                // Sends "mdown1024", the same command as a long press on the pad, not the
                // "mpress1024" that a tap sends.
                commandSender.send("mdown1024");
            }
        });
        scrollUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commandSender.send("scrol-1");
            }
        });
        scrolldown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commandSender.send("scrol1");
            }
        });
        findViewById(R.id.KeyPad).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        ImageButton guiMode = (ImageButton) findViewById(R.id.getFiles);
        guiMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A short press only tells the user that GUI mode needs a long press.
                Toast.makeText(PCController.this, "Long press for GUI mode", Toast.LENGTH_SHORT).show();
            }
        });
        guiMode.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // GuiMode gets the same "ip" extra, so it talks to the same computer.
                Intent intent = new Intent(PCController.this.getApplication(), GuiMode.class);
                intent.putExtra("ip", PCController.this.ipAddress);
                PCController.this.startActivity(intent);
                return true;
            }
        });
    }


    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only touches that no child view consumed arrive here, that is, the open trackpad area. A
        // second finger landing sends one "mpress4096"; every event then goes on to the gesture
        // detector, and returning true keeps the rest of the gesture coming here.
        if (motionEvent.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
            this.noConnectionText.setVisibility(View.GONE);
            this.commandSender.send("mpress4096");
        }
        this.gestureDetector.onTouchEvent(motionEvent);
        return true;
    }


    public boolean onDown(MotionEvent e) {
        return true;
    }


    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Same key mapping as GuiMode: letters send the key code plus 36 and digits plus 41, so
     * KEYCODE_Z (54) sends kPress90, 'Z' in ASCII. The notice is hidden first, even for keys that
     * send nothing, and only an exactly plain or left-Shift-only meta state is handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        this.noConnectionText.setVisibility(View.GONE);
        if (keyEvent.getMetaState() == 0) {
            if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
                this.commandSender.send("kPress" + (keyCode + 36));
            } else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                this.commandSender.send("kPress" + (keyCode + 41));
            } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
                this.commandSender.send("kPress32");
            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                this.commandSender.send("kPress8");
            } else if (keyCode == KeyEvent.KEYCODE_PERIOD) {
                this.commandSender.send("kPress46");
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                this.commandSender.send("kPress10");
                return false;
            }
        } else if (keyEvent.getMetaState() == (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON) && keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // Caps Lock around the letter types it in capitals, then turns Caps Lock off again
            this.commandSender.send("kPress20");
            this.commandSender.send("kPress" + (keyCode + 36));
            this.commandSender.send("kPress20");
        }
        return super.onKeyDown(keyCode, keyEvent);
    }



    protected void onResume() {
        super.onResume();
        // Re-applies full screen each time the activity comes back to the front.
        this.rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }



    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        this.noConnectionText.setVisibility(View.GONE);
        // Distances are the previous position minus the current one, so they are negated to follow
        // the finger and then scaled. Moving 10 px right and 5 px down with sensitivity 3 gives
        // distanceX -10 and distanceY -5 and sends "30.0,15.0"; each scroll callback sends one
        // such command.
        this.commandSender.send((double) -distanceX * this.sensitivity + "," + (double) -distanceY * this.sensitivity);
        return true;
    }

    public void onLongPress(MotionEvent e) {
        // Sends "mdown1024" when a finger rests still long enough for a long press.
        this.commandSender.send("mdown1024");
    }

    /**
     * Runs only once the detector is sure no second tap follows, so a double tap never also counts
     * as a single tap.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {
        this.noConnectionText.setVisibility(View.GONE);
        this.commandSender.send("mpress1024");
        return true;
    }

    public boolean onDoubleTap(MotionEvent e) {
        this.noConnectionText.setVisibility(View.GONE);
        // Two "mpress1024" commands back to back make the double click.
        this.commandSender.send("mpress1024");
        this.commandSender.send("mpress1024");
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }
}
