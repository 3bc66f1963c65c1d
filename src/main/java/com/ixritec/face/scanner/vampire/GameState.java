package com.ixritec.face.scanner.vampire;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Switches between the menu, the scanning screen over the camera, the analysing screen and the
 * result by fading MainActivity's screens in and out. Clicks wait until a switch has ended.
 */
public class GameState {

    public enum GameStateAnim {Start, Game, Analyzing, Finish}

    public interface GameStateCallback {
        void onAnimEnd(GameStateAnim screen);
    }

    private static final int ANIM_TIME = 300;

    public boolean yesClick = true;
    public GameStateAnim gameState = GameStateAnim.Start;

    private MainActivity activity;
    private GameStateCallback callback;
    private Handler handler = new Handler();

    public GameState(StartActivity activity) {
        this.activity = (MainActivity) activity;
    }

    public void setCallback(GameStateCallback callback) {
        this.callback = callback;
    }

    public void startAnim(final GameStateAnim screen) {
        yesClick = false;
        // Game shows none of the three, so the scanning screen beneath them shows.
        fade(activity.screenMenu, screen == GameStateAnim.Start);
        fade(activity.screenAnalyze, screen == GameStateAnim.Analyzing);
        fade(activity.screenResult, screen == GameStateAnim.Finish);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gameState = screen;
                yesClick = true;
                callback.onAnimEnd(screen);
            }
        }, ANIM_TIME);
    }

    private void fade(View view, boolean show) {
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        if (view.getVisibility() != visibility) {
            AlphaAnimation anim = new AlphaAnimation(show ? 0f : 1f, show ? 1f : 0f);
            anim.setDuration(ANIM_TIME);
            view.setVisibility(visibility);
            view.startAnimation(anim);
        }
    }
}
