/**
 * Object 21 of the scorecard's set; nothing reads it.
 */
public class Accelerometer {
}
