/**
 * Linear X,Y tween with a parabolic arc offset.
 * Moves currentX/currentY from start to end over duration.
 * The curveX/curveY values add a parabolic arc offset on each axis,
 * largest at the midpoint of the movement.
 */
public class Tween {

    int startX, startY;     // set by start()
    int endX, endY;         // set by start()
    int duration;           // total time, set by start()
    int curveX, curveY;     // parabolic offset, set by setCurve()
    int currentX, currentY; // the current position
    int elapsed;            // time since start
    boolean finished = true;

    /** Set tween parameters and reset to the start position. */
    public void start(int fromX, int fromY, int toX, int toY, int time) {
        startX = fromX; startY = fromY;
        endX = toX; endY = toY;
        duration = time;
        reset();
    }

    /** Reset to start position. */
    public void reset() {
        currentX = startX; currentY = startY;
        elapsed = 0;
        finished = false;
    }

    /** Set the parabolic curve offset (independent X and Y arcs). */
    public void setCurve(int cx, int cy) {
        curveX = cx; curveY = cy;
    }

    /** Advance by dt and update currentX/Y. */
    public void update(int dt) {
        elapsed += dt;
        // elapsed grows even after the tween has finished, so reset is what clears it.
        if (finished) return;

        // The end point is set exactly, so rounding in the integer division never leaves the tween
        // short of it.
        if (elapsed >= duration) {
            currentX = endX; currentY = endY;
            finished = true;
            return;
        }

        // Linear interpolation
        currentX = startX + (endX - startX) * elapsed / duration;
        currentY = startY + (endY - startY) * elapsed / duration;

        // Stop once the linear position reaches the end, unless an arc is still to be drawn, as in
        // a hop in place
        if (currentX == endX && currentY == endY && curveX == 0 && curveY == 0) {
            finished = true;
            return;
        }

        // Parabolic curve offset — peaks at midpoint
        int mid = duration >> 1;
        // With a duration of 1, mid and peak are 0 at elapsed 0, and there is no arc to add.
        int peak = mid * mid;               // max distance² from midpoint
        if (peak == 0) return;
        int dist = elapsed < mid ? (mid - elapsed) : (elapsed - mid);
        int arc = peak - dist * dist;       // largest at midpoint, zero at endpoints
        currentX += arc * curveX / peak;
        currentY += arc * curveY / peak;
    }
}
