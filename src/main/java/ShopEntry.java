/**
 * Plain record of a shop listing: quantity, title, description, price.
 */
public class ShopEntry {

    int quantity;

    String title = "";

    String description = "";

    int price;
}
