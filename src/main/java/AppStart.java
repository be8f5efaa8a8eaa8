/**
 * Entry class of the application; it inherits everything from Midlet and adds no members.
 */
public class AppStart extends Midlet {
}
