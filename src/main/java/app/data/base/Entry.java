package app.data.base;

/** An entry of a Table. */
public class Entry
{
}
