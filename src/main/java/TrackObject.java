/**
 * Holds only a position. The constructor stores the three coordinates as given.
 */
public class TrackObject
{
    public int posX, posY, posZ;
    
    /** Creates an object at the given position */
    public TrackObject(int x, int y, int z)
    {
        posX = x;
        posY = y;
        posZ = z;
    }
}
