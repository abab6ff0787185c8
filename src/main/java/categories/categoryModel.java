package categories;

/**
 * One category of the offers, named by the "CATEGORIES:" part of their tags.
 */
public class categoryModel {

    private String CategoryName = "";

    public String getCategoryName() {
        return CategoryName;
    }

    public void setCategoryName(String CategoryName) {
        this.CategoryName = CategoryName;
    }
}
