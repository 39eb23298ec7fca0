package com.sellaren;

import android.content.Context;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SQLModel;

/**
 * The main SQLModel class of the Application which initializes database and its parameters.
 */

public abstract class AppModel extends SQLModel {
    /**
     * A fixed id keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public AppModel(Context context, Record temp) {
        super(context, temp);
    }

    public AppModel(Context context) {
        super(context);
    }


    /**
     * Initializes the SQLModel database with its parameters.
     * @return SQLModel.Database
     */
    @Override
    protected Database setDatabase() {
        // Database named "studio" at version 1.
        return new Database("studio", 1);
    }


    @Override
    protected boolean onUpgrade(int oldVersion, int newVersion) {
        // No migration steps are performed for any version pair.
        return false;
    }

    /**
     * @return an empty array, no models are registered
     */
    @Override
    protected SQLModel[] registeredModels() {
        return new SQLModel[0];
    }


    /**
     * Whether the SQLModel debug operations are enabled.
     * @return boolean
     */
    @Override
    protected boolean debugEnabled() {
        return false;
    }
}
