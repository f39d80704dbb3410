/*
 * Fits and applies a 3x3 projective map stored as nine row-major doubles. fit recentres and
 * rescales each point set with normaliser, then sums two equations per correspondence into the 8x8
 * normal equations. solve reduces that system by Gauss-Jordan elimination, and fit undoes both
 * normalisations with multiply and inverse. It then rescales the result so its last entry is 1.
 * apply and inverse return null when the projective divisor or the determinant is near zero, and
 * fit returns null whenever one of its steps does.
 */
package com.ixdetro.app.camera;

import java.util.List;

/**
 * 3x3 projective transform with normalised DLT fitting (8 unknowns solved
 * via Gaussian elimination).
 */
public final class Homography {

    /**
     * The constructor keeps the passed array itself rather than a copy, so later writes to that
     * array change the transform; after fit, element 8 is 1.
     */
    public final double[] m; // row-major

    public Homography(double[] matrix) {
        this.m = matrix;
    }

    public Pt apply(Pt p) {
        double X = p.x, Y = p.y;
        // w is the homogeneous divisor; points whose w is near zero map to infinity, so null is
        // returned rather than dividing. With the identity array {1,0,0,0,1,0,0,0,1}, w is 1 and
        // the point comes back unchanged.
        double w = m[6] * X + m[7] * Y + m[8];
        if (Math.abs(w) <= 1e-12) return null;
        return new Pt((m[0] * X + m[1] * Y + m[2]) / w,
                (m[3] * X + m[4] * Y + m[5]) / w);
    }

    public Homography inverse() {
        // Determinant by cofactor expansion along the first row; the entries below are the
        // adjugate (transposed cofactors) divided by it.
        double det =
                m[0] * (m[4] * m[8] - m[5] * m[7])
                        - m[1] * (m[3] * m[8] - m[5] * m[6])
                        + m[2] * (m[3] * m[7] - m[4] * m[6]);
        if (Math.abs(det) <= 1e-15) return null;
        double[] inv = new double[9];
        inv[0] = (m[4] * m[8] - m[5] * m[7]) / det;
        inv[1] = -(m[1] * m[8] - m[2] * m[7]) / det;
        inv[2] = (m[1] * m[5] - m[2] * m[4]) / det;
        inv[3] = -(m[3] * m[8] - m[5] * m[6]) / det;
        inv[4] = (m[0] * m[8] - m[2] * m[6]) / det;
        inv[5] = -(m[0] * m[5] - m[2] * m[3]) / det;
        inv[6] = (m[3] * m[7] - m[4] * m[6]) / det;
        inv[7] = -(m[0] * m[7] - m[1] * m[6]) / det;
        inv[8] = (m[0] * m[4] - m[1] * m[3]) / det;
        return new Homography(inv);
    }

    /**
     * Plain 3x3 row-major product A·B; C starts as zeros, so the += accumulation is correct.
     */
    static double[] multiply(double[] A, double[] B) {
        double[] C = new double[9];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                for (int k = 0; k < 3; k++)
                    C[i * 3 + j] += A[i * 3 + k] * B[k * 3 + j];
        return C;
    }

    /**
     * Builds a similarity that moves the centroid to the origin and scales so the mean distance
     * from it is sqrt(2). Example: (0,0),(2,0),(2,2),(0,2) give centroid (1,1) and every distance
     * sqrt(2), so s = 1 and the matrix only shifts by (-1,-1). Coincident points fall back to
     * scale 1. Called only after fit has checked that there are at least four points.
     */
    private static double[] normaliser(List<Pt> pts) {
        int n = pts.size();
        double mx = 0, my = 0;
        for (Pt p : pts) { mx += p.x; my += p.y; }
        mx /= n; my /= n;
        double md = 0;
        for (Pt p : pts) md += Math.hypot(p.x - mx, p.y - my);
        md /= n;
        double s = md > 1e-9 ? Math.sqrt(2) / md : 1.0;
        return new double[]{s, 0, -s * mx, 0, s, -s * my, 0, 0, 1};
    }

    /** Normalised-DLT fit with `src.size()` >= 4 point correspondences. */
    public static Homography fit(List<Pt> src, List<Pt> dst) {
        int n = src.size();
        // Fewer than four pairs cannot fix eight unknowns, and mismatched list lengths cannot be
        // paired, so both give null.
        if (n < 4 || dst.size() != n) return null;
        double[] t = normaliser(src);
        double[] tp = normaliser(dst);
        Homography Tn = new Homography(t), Tpn = new Homography(tp);

        // Least squares over all pairs: each pair adds two rows r to AtA (r·rᵀ) and to Atb
        // (r·rhs), with h33 fixed at 1. Four pairs in general position give an exact solve.
        double[][] AtA = new double[8][8];
        double[] Atb = new double[8];
        for (int i = 0; i < n; i++) {
            Pt s = Tn.apply(src.get(i));
            Pt d = Tpn.apply(dst.get(i));
            if (s == null || d == null) return null;
            double x = s.x, y = s.y, X = d.x, Y = d.y;
            // These rows come from X = (h0 x + h1 y + h2)/(h6 x + h7 y + 1) and the matching Y
            // equation, multiplied out so they are linear in h0..h7.
            double[][] rows = {
                    {x, y, 1, 0, 0, 0, -X * x, -X * y},
                    {0, 0, 0, x, y, 1, -Y * x, -Y * y}
            };
            double[] rhs = {X, Y};
            for (int ei = 0; ei < 2; ei++) {
                double[] row = rows[ei];
                for (int a = 0; a < 8; a++) {
                    Atb[a] += row[a] * rhs[ei];
                    for (int b = 0; b < 8; b++) AtA[a][b] += row[a] * row[b];
                }
            }
        }
        double[] hv = solve(AtA, Atb);
        if (hv == null) return null;
        double[] hn = {hv[0], hv[1], hv[2], hv[3], hv[4], hv[5], hv[6], hv[7], 1};
        Homography tpInv = Tpn.inverse();
        if (tpInv == null) return null;
        // The fit maps normalised source to normalised destination, so Tp⁻¹·Hn·T maps raw source
        // pixels to raw destination points.
        double[] full = multiply(multiply(tpInv.m, hn), t);
        double s8 = full[8];
        // Scales the whole matrix so element 8 is 1; a homography is defined only up to scale.
        for (int i = 0; i < 9; i++) full[i] /= s8;
        return new Homography(full);
    }

    /**
     * Gauss-Jordan elimination with partial pivoting on copies, so the caller's arrays are
     * untouched. A pivot at or below 1e-12 gives null. This happens, for example, when all the
     * points lie on one line.
     */
    private static double[] solve(double[][] a, double[] b) {
        int n = b.length;
        double[][] aa = new double[n][];
        for (int i = 0; i < n; i++) aa[i] = a[i].clone();
        double[] bb = b.clone();
        for (int col = 0; col < n; col++) {
            int piv = col;
            for (int r = col + 1; r < n; r++)
                if (Math.abs(aa[r][col]) > Math.abs(aa[piv][col])) piv = r;
            double[] tr = aa[col]; aa[col] = aa[piv]; aa[piv] = tr;
            double td = bb[col]; bb[col] = bb[piv]; bb[piv] = td;
            if (Math.abs(aa[col][col]) <= 1e-12) return null;
            for (int r = 0; r < n; r++) {
                if (r == col) continue;
                double f = aa[r][col] / aa[col][col];
                // A zero factor means that row already has nothing in this column.
                if (f == 0) continue;
                for (int c = col; c < n; c++) aa[r][c] -= f * aa[col][c];
                bb[r] -= f * bb[col];
            }
        }
        double[] x = new double[n];
        // Elimination has cleared every off-diagonal entry, so each unknown is its right-hand side
        // over its pivot.
        for (int i = 0; i < n; i++) x[i] = bb[i] / aa[i][i];
        return x;
    }
}
