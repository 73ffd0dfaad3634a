# Gateway Time: prints the gateway's local time.
import time
print(time.strftime("%Y-%m-%d %H:%M:%S"))
