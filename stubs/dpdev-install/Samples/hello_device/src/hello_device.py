# Hello Device: prints a greeting on the device's console.
print("Hello from the device")
