package com.zendeza.cykj.eventbus;

import com.zendeza.cykj.db.Animals;

/**
 * A draft row was saved. type 0: inserted, 1: updated (also the default); animals is the row.
 */
public class DraftsEvent {
    private int type = 1;
    private Animals animals;

    public DraftsEvent(Animals animals) {
        this.animals = animals;
    }

    public DraftsEvent(int type, Animals animals) {
        this.type = type;
        this.animals = animals;
    }

    public int getType() {
        return type;
    }

    public Animals getAnimals() {
        return animals;
    }
}
