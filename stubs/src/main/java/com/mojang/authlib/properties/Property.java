// Stand-in for Mojang authlib: com.mojang.authlib.properties.Property. Shell; its callers in this tree say what it holds.
package com.mojang.authlib.properties;

public class Property {
}
