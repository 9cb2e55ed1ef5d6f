package com.fenraro.webscorerforandroid;

import java.util.ArrayList;

/**
 * A derived category holding racers of one gender, optionally limited to one other category.
 */
public class GenderCategory extends Category {

    private final Racer.Gender genderId;
    private String gender;

    static public ArrayList<GenderCategory> getGenderCategories(Race race) {
        // 3 is only the initial capacity. One entry is added per element of Racer.GENDERS.
        ArrayList<GenderCategory> genderCats = new ArrayList<>(3);
        for (int i = 0; i < Racer.GENDERS.length; i++) {
            genderCats.add(new GenderCategory(race, Racer.GENDERS[i]));
        }
        return genderCats;
    }

    static public ArrayList<GenderCategory> getGenderCategoriesFromCategory(Race race, Category category) {
        ArrayList<GenderCategory> genderCats = new ArrayList<>(3);
        for (int i = 0; i < Racer.GENDERS.length; i++) {
            GenderCategory gc = new GenderCategory(race, Racer.GENDERS[i]);
            // Each gender entry is limited to the given category's racers.
            gc.setCategoryId(category.getId());
            genderCats.add(gc);
        }
        return genderCats;
    }

    public GenderCategory(Race race, Racer.Gender genderId) {
        super(race, race.genderIdToString(genderId));
        this.genderId = genderId;
    }

    @Override
    public void loadRacers() {
        racers.clear();
        for (Racer racer : race.getRacers()) {
            // An id of 0 means no category restriction, so every racer of this gender is included.
            if (racer.getGender() == genderId && (id == 0 || id == racer.getCategoryId())) {
                racers.add(racer);
            }
        }
    }

    @Override
    public void save() {
    }

    @Override
    public void remove(Racer racer) {
        synchronized (this) {
            racers.remove(racer);
        }
    }

    @Override
    public void removeAll() {
        racers.clear();
    }

    /**
     * The gender in this category
     *
     * @return The gender this category represents
     */
    public Racer.Gender getGender() {
        return genderId;
    }

    public long getCategoryId() {
        return id;
    }

    /**
     * Set the the category id. This allows categorizing subgroups as well.
     *
     * @param categoryId The id of the category to restrict this gender group to
     */
    public void setCategoryId(long categoryId) {
        // 0 removes the restriction. Any other value limits loadRacers() and displayName() to that
        // category.
        this.id = categoryId;
    }

    /**
     * Get the name to display, including subgroup category name if set
     *
     * @return The name to display
     */
    @Override
    public String displayName() {
        String displayName = super.displayName();
        // Produces the gender name, then " - ", then the category name. A category that cannot be
        // found leaves the plain gender name.
        if (id != 0) {
            Category category = race.getCategory(id);
            if (category != null) {
                displayName += " - " + category.getName();
            }
        }
        return displayName;
    }

}
