/* UART driver (stand-in SDK content) */
int gs32_uart_init(void) { return 0; }
