/*
 * Mirrors a remote computer's screen and turns touches and key presses on it into text commands.
 * Every second a Timer thread asks the ImageFetcher, which was built with the full-screen
 * ImageView, to fetch a fresh frame. Taps on that image go out through the CommandSender as
 * coordinates and clicks. Every touch reaches the gesture detector first through
 * dispatchTouchEvent, so a double tap anywhere shows the control panel of scroll, keyboard and
 * close buttons. Both network helpers are built in onCreate from the "ip" intent extra, so every
 * handler relies on onCreate having run.
 */
package com.example.om.pccontroller.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.om.pccontroller.NetFirewall.CommandSender;
import com.example.om.pccontroller.NetFirewall.ImageFetcher;
import com.umesh.om.pccontroller.R;

import java.util.Timer;
import java.util.TimerTask;

public class GuiMode extends Activity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    String ipAddress;
    View rootView;
    ImageFetcher screenFetcher;
    ImageView screenView;
    Timer timer;

    /**
     * Its listener is this activity; only onDown and onDoubleTap do anything, and the other
     * callbacks return defaults.
     */
    GestureDetectorCompat gestureDetector;

    LinearLayout controlPanel;
    private CommandSender commandSender;


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The image's touch listener consumes every touch, so the activity's own onTouchEvent
        // would never see them; feeding the detector here, before normal dispatch, is what lets a
        // double tap open the control panel.
        this.gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        this.timer = new Timer();
        this.rootView = getLayoutInflater().inflate(R.layout.guihandler, null);
        // Hides the status bar; onDown and the image's touch listener set these flags again on
        // each touch, so the screen returns to full screen if the bars were brought back.
        this.rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(this.rootView);
        controlPanel = (LinearLayout) findViewById(R.id.guiControlPanel);
        findViewById(R.id.scrollUp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The up and down buttons send "scrol-1" and "scrol1", the same strings as
                // PCController's scroll buttons.
                commandSender.send("scrol-1");
            }
        });
        findViewById(R.id.scrolldown).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                commandSender.send("scrol1");
            }
        });
        findViewById(R.id.kbd).setOnClickListener(new View.OnClickListener() {
            // SHOW_FORCED keeps the soft keyboard open until it is toggled again; what is typed
            // then arrives in onKeyDown.
            public void onClick(View view) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only hides the panel; a double tap on the screen shows it again.
                controlPanel.setVisibility(View.GONE);
            }
        });
        // getActionBar returns null when the theme has no action bar; the exception is ignored so
        // the activity runs either way.
        try {
            getActionBar().hide();
        } catch (Exception e) {
        }
        View container;
        // The help dialog shows on every start until the "guihelp" key exists; only the key's
        // presence is checked, never its value.
        if (!ChooseTask.preferences.contains("guihelp")) {
            container=getLayoutInflater().inflate(R.layout.helper, null);
            ((TextView) container.findViewById(R.id.help)).setText(R.string.GUI_help);
            new AlertDialog.Builder(this).setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setNeutralButton("Don't show again!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ChooseTask.preferences.edit().putString("guihelp", "never").commit();
                }
            }).setView(container).show();
        }
        this.gestureDetector = new GestureDetectorCompat(this, this);
        try {
            this.screenView = (ImageView) findViewById(R.id.data);
            this.ipAddress = getIntent().getStringExtra("ip");
            // Both helpers get a Handler made here on the main thread; the sender gets no status
            // view.
            this.commandSender = new CommandSender(this.ipAddress, new Handler(), "", null);
            this.screenFetcher = new ImageFetcher(screenView, this.ipAddress, new Handler(), this, "sendback");

            findViewById(R.id.data).setOnTouchListener(new View.OnTouchListener() {
                // True from a finger going down until it moves or a second finger sends a right
                // click; only a touch that stayed still may click.
                boolean active = true;
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        int action=motionEvent.getAction();
                        if (action == MotionEvent.ACTION_DOWN) {
                            this.active = true;
                        }
                        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                            this.active = false;
                        }
                        if (motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
                            // Time since the first finger went down; on ACTION_DOWN it is 0, so
                            // the down itself sends nothing and the click is decided when the
                            // finger lifts.
                            long pressTime = motionEvent.getEventTime() - motionEvent.getDownTime();
                            if (this.active) {
                                // The raw action is compared, so this matches a second finger
                                // landing; getX and getY give the first finger's position in the
                                // ImageView's own pixels.
                                if (motionEvent.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
                                    commandSender.send(motionEvent.getX()+":"+motionEvent.getY());
                                    commandSender.send("mpress4096");
                                    // the fingers' lifts end this right click: they click nothing
                                    this.active = false;

                                } else if (pressTime > 20 && pressTime < 300) {
                                    // A lift after more than 20 and less than 300 ms sends a bare
                                    // "x:y"; a 150 ms tap at (120.5, 80.0) sends "120.5:80.0".
                                    // Presses of exactly 300 ms, or of 20 ms or less, send
                                    // nothing.
                                    commandSender.send(motionEvent.getX()+":"+motionEvent.getY());
                                } else if (pressTime > 300) {
                                    // Held longer than 300 ms, the lift sends the same point with
                                    // a "dblclick" prefix.
                                    commandSender.send("dblclick"+motionEvent.getX()+":"+motionEvent.getY());
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    // The touch is always consumed, even after an exception was swallowed above.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fetching starts at once and repeats every 1000 ms on the Timer's background thread;
        // onDestroy cancels the timer so fetching ends with the activity.
        this.timer.schedule(new TimerTask() {
            public void run() {
                screenFetcher.fetch("sendback");
            }
        }, 0, 1000);
    }


    protected void onDestroy() {
        super.onDestroy();
        this.timer.cancel();
    }


    public boolean onDown(MotionEvent e) {
        // Re-applies the full-screen flags at the start of every gesture.
        this.rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        return true;
    }


    public void onShowPress(MotionEvent e) {
    }


    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Plain keys become "kPress" plus a character code: letters add 36 and digits add 41 to the
     * Android key code, so KEYCODE_A (29) sends kPress65 and KEYCODE_0 (7) sends kPress48, the
     * ASCII codes of 'A' and '0'. The meta state must match exactly, so only plain keys or letters
     * with left Shift alone send anything. Enter returns false without reaching super; all other
     * keys still go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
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



    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public boolean onDoubleTap(MotionEvent e) {
        // A double tap anywhere, the image included, shows the panel that the close button hides.
        this.controlPanel.setVisibility(View.VISIBLE);
        return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }
}
