/**
 * Item table.
 */
public final class ItemTable {
    /* Type in bits 8 to 11, id in bits 0 to 7. */
    public static short[] itemInfo = {144, 142, 119, 180, 0x100};
}
