// Stands in for ActiveAndroid's Application base class. It opens no database itself: the subclass
// calls ActiveAndroid.initialize with the database name it wants.
package com.activeandroid.app;

public class Application extends android.app.Application {
}
