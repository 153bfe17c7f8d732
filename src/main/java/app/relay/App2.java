package app.relay;

import java.util.ArrayList;

/**
 * equals calls equals on all seven fields directly, so none may be null. recipes is kept as the
 * passed list, so later changes to it alter equality.
 */
public final class App2 {
    public final String name;
    public final String env;
    public final String target;
    public final ArrayList recipes;
    public final String lastJob;
    public final String lastState;
    public final String lastEnded;

    public App2(String name, String env, String target, ArrayList recipes, String lastJob, String lastState, String lastEnded) {
        this.name = name;
        this.env = env;
        this.target = target;
        this.recipes = recipes;
        this.lastJob = lastJob;
        this.lastState = lastState;
        this.lastEnded = lastEnded;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof App2)) {
            return false;
        }
        App2 app2 = (App2) obj;
        return this.name.equals(app2.name) && this.env.equals(app2.env) && this.target.equals(app2.target) && this.recipes.equals(app2.recipes) && this.lastJob.equals(app2.lastJob) && this.lastState.equals(app2.lastState) && this.lastEnded.equals(app2.lastEnded);
    }

    @Override
    public final int hashCode() {
        // lastEnded is the only field added without a multiplier, and name carries the highest
        // power of 31.
        return this.lastEnded.hashCode() + (((this.recipes.hashCode() + ((this.name.hashCode() * 31 + this.env.hashCode()) * 31 + this.target.hashCode()) * 31) * 31 + this.lastJob.hashCode()) * 31 + this.lastState.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        // The printed label is "App(", not the class name, so a search for "App2(" in the output
        // finds nothing.
        StringBuilder builder = new StringBuilder("App(name=").append(this.name).append(", env=").append(this.env).append(", target=");
        builder.append(this.target);
        builder.append(", recipes=");
        builder.append(this.recipes);
        builder.append(", lastJob=");
        builder.append(this.lastJob);
        builder.append(", lastState=");
        builder.append(this.lastState);
        builder.append(", lastEnded=");
        return builder.append(this.lastEnded).append(")").toString();
    }
}
