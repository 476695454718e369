/**
 * Fills two 360-entry fixed-point tables once, when the class loads. sineTable holds 1 << 16 at 0,
 * 0 at 90 and -(1 << 16) at 180. A recurrence on values scaled by 2^30 fills entries 1 to 89, each
 * shifted right by 14.
 */
public final class TrigTables
{
    public static int sineTable[] = new int[360];
    public static int cosineTable[] = new int[360];

    static
    {
        long v2 = 1 << 30, v1 = 1073578287L;
        sineTable[0] = (int) (v2 >> 14);
        sineTable[1] = (int) (v1 >> 14);
        for (int angle = 2; angle < 90; angle++)
        {
            long v0 = (2147156574L * v1 >> 30)-v2;
            sineTable[angle] = (int) (v0 >> 14);
            v2 = v1;
            v1 = v0;
        }
        sineTable[90] = 0;
        for (int angle = 89; angle > 0; angle--)
            sineTable[90+angle] = -sineTable[90-angle];
        sineTable[180] = -(1 << 16);
        for (int angle = 179; angle > 0; angle--)
            sineTable[180+angle] = sineTable[180-angle];
        // cosineTable[a] is sineTable[(a + 270) % 360], so cosineTable[0] = 0 and cosineTable[90]
        // = 1 << 16.
        for (int angle = 359; angle >= 0; angle--)
            cosineTable[angle] = sineTable[(270+angle)%360];
    }
}
