// FixedPoint - fixed point number, 16:16 bits.
public class FixedPoint
{
    /**
     * Raw 16:16 bits, so 1.0 is 65536.
     */
    public int value;

    public FixedPoint()
    {
    }

    public FixedPoint(int value)
    {
        this.value = value;
    }

    public int intValue()
    {
        // The arithmetic shift floors toward negative infinity, so -0.5 (0xFFFF8000) gives -1.
        return (value >> 16);
    }

    public void add(int i)
    {
        // The argument is in raw units, so add(65536) adds 1.0.
        value += i;
    }

    public void subtract(int i)
    {
        value -= i;
    }

    public FixedPoint copy()
    {
        return new FixedPoint(value);
    }
}
