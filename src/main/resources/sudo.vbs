CreateObject("Shell.Application").ShellExecute "${executable}", "${args}", "${workdir}", "runas", 0
