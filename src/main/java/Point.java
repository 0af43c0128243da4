/**
 * Holds a mutable pair of integer coordinates that starts at zero.
 */
class Point
{

    int posX;
    int posY;

    public Point()
    {
        posX = 0;
        posY = 0;
    }
}
