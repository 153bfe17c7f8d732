/*
 * Four directions, each tied to one letter, A through D.
 */
package app.relay;

public enum Direction {
    UP('A'),
    DOWN('B'),
    RIGHT('C'),
    LEFT('D');

    public final char key;

    private Direction(char key) {
        this.key = key;
    }
}
