package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;

/**
 * A 0-based cell position: x the column, y the row.
 */
public class Point implements Serializable {
    private static final long serialVersionUID = 1L;
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
