/* GPIO driver (stand-in SDK content) */
int gs32_gpio_init(void) { return 0; }
