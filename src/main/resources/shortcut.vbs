' Obbebex: a Startup folder shortcut. Argument: 0 installed, 1/2 Java Web Start stable/develop.
' The program puts str1..str8 in place of 'include.
Option Explicit
Dim str1, str2, str3, str4, str5, str6, str7, str8
'include
Dim ws, fso, arg, dir, path, link, site
Set ws = CreateObject("WScript.Shell")
Set fso = CreateObject("Scripting.FileSystemObject")
dir = ws.CurrentDirectory
arg = ""
If WScript.Arguments.Count > 0 Then arg = WScript.Arguments(0)
Select Case arg
Case "0": path = str4
Case "1": path = str5: site = "stable"
Case "2": path = str6: site = "develop"
Case Else
	MsgBox str3, vbExclamation, str8
	WScript.Quit 1
End Select
path = ws.SpecialFolders("Startup") & "\" & path & ".lnk"
If fso.FileExists(path) Then
	If MsgBox(str7, vbYesNo + vbQuestion, str8) <> vbYes Then WScript.Quit 0
End If
Set link = ws.CreateShortcut(path)
link.Description = str8
If arg = "0" Then
	link.WorkingDirectory = dir
	If fso.FileExists(dir & "\obbebex.exe") Then
		link.TargetPath = dir & "\obbebex.exe"
	Else
		link.TargetPath = "javaw.exe"
		link.Arguments = "-jar """ & dir & "\obbebex.jar"""
	End If
Else
	link.TargetPath = "javaws.exe"
	link.Arguments = "http://author.example/obbebex/" & site & "/obbebex.jnlp"
End If
On Error Resume Next
link.Save
If Err.Number <> 0 Then
	MsgBox str2 & vbCrLf & Err.Description, vbCritical, str8
	WScript.Quit 1
End If
MsgBox str1, vbInformation, str8
