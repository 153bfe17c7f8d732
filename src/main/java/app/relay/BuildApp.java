/*
 * Carries one build app's name, environment, target, recipe list and the job, state and end of its
 * last run, with value equality over all seven fields.
 */
package app.relay;

import java.util.ArrayList;

public final class BuildApp {
    public final String name;
    public final String env;
    public final String target;
    public final ArrayList recipes;
    public final String lastJob;
    public final String lastState;
    public final String lastEnded;

    /**
     * Every reference is stored as passed, with no null check, including the mutable recipes list.
     */
    public BuildApp(String name, String env, String target, ArrayList recipes, String lastJob, String lastState, String lastEnded) {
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
        if (!(obj instanceof BuildApp)) {
            return false;
        }
        BuildApp other = (BuildApp) obj;
        // Each field is compared with equals on this side, so any null field in this object throws
        // NullPointerException; the comparison stops at the first mismatch in declaration order.
        return this.name.equals(other.name) && this.env.equals(other.env) && this.target.equals(other.target) && this.recipes.equals(other.recipes) && this.lastJob.equals(other.lastJob) && this.lastState.equals(other.lastState) && this.lastEnded.equals(other.lastEnded);
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier chaining over the fields in order name, env, target, recipes,
        // lastJob, lastState, lastEnded. Reordering terms changes every hash, so keep it aligned
        // with equals and the field order.
        return this.lastEnded.hashCode() + (((this.recipes.hashCode() + ((this.name.hashCode() * 31 + this.env.hashCode()) * 31 + this.target.hashCode()) * 31) * 31 + this.lastJob.hashCode()) * 31 + this.lastState.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        // The printed label is "App(", not the class name.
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
